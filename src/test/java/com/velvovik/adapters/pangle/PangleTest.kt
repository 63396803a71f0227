/*
 * Checks the Pangle interstitial path in two ways. One test runs a full load and show through the
 * SDK entry. The other drives the agent directly, to check how network load-failure codes become a
 * status code and an error message.
 */
package com.velvovik.adapters.pangle

import adsapi.AdType
import com.velvovik.Recorder
import com.velvovik.TestSdk
import com.velvovik.TestSdk.idle
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PangleTest {
    @Test
    fun interstitialLoadsAndShows() {
        val rec = Recorder()
        // The config has a single Pangle waterfall entry at level 1, so the interstitial
        // controller has only this network to load.
        val m = TestSdk.start(
            """{"networks":{"Pangle":{"AppID":"p","inter_Id":"123"}},"Interstitial":{"waterfall":[{"net":"Pangle","lvl":1}]}}"""
        )
        m.listener = rec
        val activity = TestSdk.activity()
        m.load(AdType.Interstitial); idle()
        m.show(AdType.Interstitial, activity, rec); idle(1000)
        // The trailing second "loaded" shows that the controller starts a new load after the ad
        // closes.
        assertEquals(listOf("loaded Interstitial", "shown Pangle", "impression Pangle", "complete", "closed", "loaded Interstitial"), rec.events)
        assertEquals(36, rec.last?.creativeIdentifier?.length)
    }

    @Test
    fun loadFailuresMappedByCode() {
        val agent = PangleInterstitialAgent("1")
        fun fail(code: Int) = agent.run { notifyLoadFailure(code, "m"); "$statusCode $error" }
        val noNet = "32 No internet connection detected"
        // Here -16 and 20001 keep the network's message under 33, while -2, 601 and 602 all give
        // the fixed no-internet text. 10000 gives "30 Not initialized", and -11 keeps the message
        // under 30.
        assertEquals(listOf("33 m", "33 m", noNet, "30 Not initialized", noNet, noNet, "30 m"),
            listOf(-16, 20001, -2, 10000, 601, 602, -11).map(::fail))
        // None of the failures above stops the agent from making new requests.
        assertTrue(agent.isRequestAllowed())
        // These codes, including both ends of 101..109 and 40000..40034, keep the network's
        // message under 36.
        listOf(-10, -3, 101, 109, 40000, 40034).forEach { assertEquals("36 m", fail(it)) }
        // Each of these values sits just outside a range above and falls to 30, with " Code: " and
        // the raw code appended.
        listOf(-1, 100, 110, 39999, 40035).forEach { assertEquals("30 m Code: $it", fail(it)) }
        // A load callback with a null ad is rejected, records its own message and leaves nothing
        // cached.
        assertFalse(agent.handleLoadedAd(null))
        assertEquals("Loaded but instance is lost", agent.error)
        assertFalse(agent.isAdCached())
    }
}
