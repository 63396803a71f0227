/*
 * Runs full-screen ads through the SDK manager from load to close, and also checks failure codes,
 * fallbacks and a launcher restart. `unity` is a JSON fragment with one Unity interstitial unit, a
 * `Recorder` collects listener events as strings, and `agent()` returns the agent on screen. Time
 * moves only through `TestSdk.idle`, so the 1 s playback and the interval delays are checked to
 * the millisecond. Failures are read both from the listener and from the global
 * `AdServices.stats().failures` list.
 */
package com.velvovik.internal.content

import adsapi.AdType
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import com.velvovik.Recorder
import com.velvovik.TestSdk
import com.velvovik.internal.integration.IntegrationAgent
import com.velvovik.internal.services.AdServices
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FullscreenTest {
    private val unity = """"networks":{"Unity":{"GameID":"g","inter_Id":"p"}},"Interstitial":{"waterfall":[{"net":"Unity","lvl":1,"cpm":0.6172835}]}"""
    private val r = Recorder()

    /**
     * !! fails the test when no agent is on screen.
     */
    private fun agent() = AdActivityHelper.getCurrentAgent()!!

    @Test
    fun showsFromLoadToClosed() {
        // lastShownTime is shared static state, reset so that an earlier test's show cannot shift
        // this test's timing.
        AdDisplayContent.lastShownTime.set(0)
        val m = TestSdk.start("""{"interstitialInterval":5,"revenueMultiplier":2.0,$unity}""")
        m.listener = r
        val a = TestSdk.activity()
        m.load(AdType.Interstitial)
        TestSdk.idle()
        m.show(AdType.Interstitial, a, r)
        TestSdk.idle()
        agent().onAdClicked()
        TestSdk.idle(1000)
        assertEquals(listOf("loaded Interstitial", "shown Unity", "impression Unity", "clicked", "complete", "closed"), r.events)
        // 0.6172835 × 2 / 1000 = 0.001234567, which is expected rounded to 0.001235.
        assertEquals(0.001235, (r.last as AdImpressionData).revenue, 0.0)
        assertEquals(0.0, AdImpressionData(AdType.Interstitial, "n", "i", null, 2, 1.0).revenue, 0.0)
        // The next load is expected exactly 5 s after the close: nothing at 4990 ms, and the load
        // at 5000 ms.
        TestSdk.idle(4990)
        assertEquals(6, r.events.size)
        TestSdk.idle(10)
        assertEquals("loaded Interstitial", r.events.last())
    }

    @Test
    fun failuresReachTheListenerWithTheirCodes() {
        val m = TestSdk.start("""{"redirectRewarded":false,$unity}""")
        val stats = AdServices.stats().failures
        val n = stats.size
        // Each show below meets one failure in turn, in the order of both expected lists: no
        // activity, nothing loaded, a load still running, no network, a paused activity, a show
        // while one is on screen, and a rewarded show with no config.
        m.show(AdType.Interstitial, null, r)
        val c = Robolectric.buildActivity(Activity::class.java).setup()
        m.show(AdType.Interstitial, c.get(), r)
        m.load(AdType.Interstitial)
        m.show(AdType.Interstitial, c.get(), r)
        TestSdk.idle()
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val net = cm.activeNetworkInfo
        // The network is removed for this one show only and restored right after.
        shadowOf(cm).setActiveNetworkInfo(null)
        m.show(AdType.Interstitial, c.get(), r)
        shadowOf(cm).setActiveNetworkInfo(net)
        TestSdk.idle()
        c.pause()
        m.show(AdType.Interstitial, c.get(), r)
        c.resume()
        m.show(AdType.Interstitial, c.get(), r)
        TestSdk.idle()
        m.show(AdType.Interstitial, c.get(), r)
        TestSdk.idle(1000)
        m.show(AdType.Rewarded, c.get(), r)
        TestSdk.idle()
        assertEquals(listOf("Internal error", "No Fill", "No Fill", "No internet connection detected",
            "Application is not foreground", "shown Unity", "impression Unity", "Ad already displayed",
            "complete", "closed", "Invalid configuration"), r.events.map { it.removePrefix("showFailed ") })
        // stats is the live global list, so only entries added after n are compared, each cut to
        // the text after ': '.
        assertEquals(listOf("NoContext", "NoFill", "Loading", "NoNet", "AppPaused", "Displayed:Unity", "NoConfig"),
            stats.drop(n).map { it.substringAfter(": ") })
    }

    @Test
    fun fallbacksShowAnotherAd() {
        val m = TestSdk.start("""{"lastPageAd":{"headline":"h"},$unity}""")
        val a = TestSdk.activity()
        m.load(AdType.Interstitial)
        TestSdk.idle()
        // With only an interstitial loaded, the rewarded show is expected to show that
        // interstitial instead.
        m.show(AdType.Rewarded, a, r)
        TestSdk.idle()
        val events = AdServices.eventQueue().events
        val n = events.size
        agent().onAdClicked()
        agent().onAdClicked()
        TestSdk.idle(1000)
        assertEquals(AdType.Interstitial, r.last!!.adType)
        // Both clicks reach the listener, but only one Click event may be queued.
        assertEquals(1, events.drop(n).count { it.endsWith("Click") })
        // With the ready agent's creative id set to x, the next interstitial show is expected to
        // come from LastPage in a dialog.
        m.nextController().waterfall.getReadyAgent()!!.creativeIdentifier = "x"
        m.show(AdType.Interstitial, a, r)
        TestSdk.idle()
        ShadowDialog.getLatestDialog().dismiss()
        TestSdk.idle()
        assertEquals(listOf("shown Unity", "impression Unity", "clicked", "clicked", "complete", "closed",
            "shown LastPage", "impression LastPage", "complete", "closed"), r.events)
        assertEquals(0.0, r.last!!.cpm, 0.0)
        TestSdk.start("""{"integration":true,$unity}""").show(AdType.Interstitial, a, r)
        TestSdk.idle()
        assertTrue(agent() is IntegrationAgent)
        ShadowDialog.getLatestDialog().dismiss()
        TestSdk.idle()
    }

    @Test
    fun launcherRestartFailsTheShowAfter2s() {
        val app = RuntimeEnvironment.getApplication()
        // Declares the test Activity singleTask before the launcher intent starts another one.
        shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            name = Activity::class.java.name
            packageName = app.packageName
            launchMode = ActivityInfo.LAUNCH_SINGLE_TASK
        })
        val m = TestSdk.start("""{"lastPageAd":{"headline":"h"}}""")
        val c = Robolectric.buildActivity(Activity::class.java).setup()
        m.show(AdType.Interstitial, c.get(), r)
        TestSdk.idle()
        c.pause()
        Robolectric.buildActivity(Activity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create().start()
        TestSdk.idle(1990)
        // The show is expected to fail exactly 2 s after the launcher start: still two events at
        // 1990 ms, and Internal error at 2000 ms.
        assertEquals(2, r.events.size)
        TestSdk.idle(10)
        assertEquals("showFailed Internal error", r.events.last())
        assertNull(AdActivityHelper.getCurrentAgent())
    }
}
