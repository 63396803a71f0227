/*
 * Checks the consent dialog and the consent status under Robolectric, each on a fresh SDK started
 * from JSON config. `show` opens the dialog with the given consent fields and appends every
 * reported result to `results`. `link` checks that the message opens with the app label and
 * returns its only URL. The status test depends on its call order, since `AdSettings` keeps codes
 * set earlier in the same test.
 */
package com.velvovik.internal.consent

import adscore.AdSettings
import android.app.Activity
import android.telephony.TelephonyManager
import android.text.Spanned
import android.text.style.URLSpan
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.velvovik.TestSdk
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val results = mutableListOf<Int>()

    private fun id(name: String, type: String = "id") = app.resources.getIdentifier(name, type, app.packageName)

    /**
     * Callers pass only the inner fields: "\"regulation\":\"ccpa\"" becomes
     * {"consent":{"regulation":"ccpa"}}.
     */
    private fun show(consent: String) = TestSdk.start("""{"consent":{$consent}}""").also {
        it.showConsentDialog(TestSdk.activity()) { r -> results += r }
    }

    private fun link(d: android.app.Dialog): String {
        val text = d.findViewById<TextView>(id("message")).text as Spanned
        assertTrue(text.startsWith(app.packageManager.getApplicationLabel(app.applicationInfo)))
        // single() throws unless the message holds exactly one link.
        return text.getSpans(0, text.length, URLSpan::class.java).single().url
    }

    @Test
    fun acceptIsStoredAndReported() {
        val manager = show("\"policyUrl\":\"https://p.example/pp\"")
        val d = ShadowDialog.getLatestDialog()
        assertTrue(d.isShowing)
        assertEquals("https://p.example/pp", link(d))
        assertEquals(3, d.findViewById<LinearLayout>(id("options")).childCount)
        assertEquals("No, thanks", d.findViewById<TextView>(id("decline")).text.toString())
        d.findViewById<Button>(id("accept")).performClick()
        // The decline click after accepting must add nothing, so results stays [1].
        d.findViewById<TextView>(id("decline")).performClick()
        assertFalse(d.isShowing)
        assertEquals(listOf(1), results)
        assertEquals(1, AdSettings.getConsentStatusCode())
        assertEquals(5, manager.getConsentStatus())
    }

    @Test
    fun declineUnderCcpaAndFailedDialog() {
        val manager = show("\"regulation\":\"ccpa\"")
        val d = ShadowDialog.getLatestDialog()
        assertTrue(link(d).matches(Regex("https://[^/]+/\\w+\\.html")))
        val decline = d.findViewById<TextView>(id("decline"))
        assertEquals(app.getString(id("decline_ccpa", "string")), decline.text.toString())
        val third = d.findViewById<LinearLayout>(id("options")).getChildAt(2) as TextView
        assertEquals("You authorize the sale or sharing of device information", third.text)
        decline.performClick()
        // A second show on a bare Activity is expected to report 10 through the callback.
        manager.showConsentDialog(Activity()) { results += it }
        assertFalse(d.isShowing)
        assertEquals(listOf(2, 10), results)
        assertEquals(2, AdSettings.getConsentStatusCode())
    }

    @Test
    fun statusFollowsItsRulesInOrder() {
        // sdk goes ahead of the consent block, so "\"disabled\":true," gives
        // {"disabled":true,"consent":{...}}.
        fun status(consent: String, country: String, sdk: String = "") = shadowOf(
            app.getSystemService(TelephonyManager::class.java)
        ).setNetworkCountryIso(country).let { TestSdk.start("""{$sdk"consent":{$consent}}""").getConsentStatus() }
        assertEquals(4, status("", "us"))
        // The same forced config gives 3 in de but its flowStatus 7 in us.
        assertEquals(3, status("\"forced\":true,\"flowStatus\":7", "de"))
        assertEquals(0, status("\"disabled\":true", "fr"))
        assertEquals(7, status("\"forced\":true,\"flowStatus\":7", "us"))
        assertEquals(6, status("\"requested\":true,\"flowStatus\":6", "us"))
        // A top-level disabled still lets flowStatus 2 through, unlike disabled inside consent,
        // which gives 0.
        assertEquals(2, status("\"flowStatus\":2", "us", "\"disabled\":true,"))
        AdSettings.setConsentStatusCode(2)
        assertEquals(4, status("", "us"))
        AdSettings.setConsentStatusCode(1)
        // A stored 1 turns even a consent-disabled start in de into 5, while a stored 2 left the
        // US default at 4.
        assertEquals(5, status("\"disabled\":true", "de"))
    }
}
