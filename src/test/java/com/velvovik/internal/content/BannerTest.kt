/*
 * Checks banner containers around Unity's BannerView: loading, presentation, clicks, timed
 * refresh, hiding and shutdown. `shown` starts the SDK with a one-unit Unity waterfall and
 * attaches a container to an activity with a 3 s refresh. It records presented and clicked events,
 * then loads and runs the looper. Tests call BannerView callbacks directly and advance virtual
 * time with `TestSdk.idle`. They judge refresh by which BannerView instance is the child and by
 * how many presentations were recorded.
 */
package com.velvovik.internal.content

import adsapi.AdImpression
import adsapi.AdSize
import android.app.Activity
import android.view.View
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import com.velvovik.TestSdk
import com.velvovik.internal.impl.AdViewListener
import com.velvovik.internal.impl.BannerContainer
import com.velvovik.internal.services.AdServices
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BannerTest {
    private val events = mutableListOf<String>()

    /**
     * extra becomes the leading top-level fields, so it must end with a comma, as in
     * "\"disabled\":true,".
     */
    private fun config(extra: String = "") = """{$extra"networks":{"Unity":{"GameID":"g","banner_Id":"b",
        "banner_IdMREC":"m"}},"Banner":{"waterfall":[{"net":"Unity","lvl":1,"cpm":1.0}]}}"""

    private fun shown(size: AdSize = AdSize.BANNER, activity: (() -> Activity) = TestSdk::activity): BannerContainer {
        val manager = TestSdk.start(config())
        val host = activity()
        return manager.createBanner(host, size).apply {
            host.setContentView(this)
            refreshInterval = 3
            setAdListener(object : AdViewListener {
                override fun onAdViewPresented(view: BannerContainer, info: AdImpression) {
                    events += "presented ${info.network}"
                }
                override fun onAdViewClicked(view: BannerContainer) { events += "clicked" }
            })
            load()
            TestSdk.idle()
        }
    }

    /**
     * The cast throws if the first child is missing or is not a BannerView.
     */
    private val BannerContainer.banner get() = getChildAt(0) as BannerView

    @Test
    fun loadsAndPresentsUnityBanner() {
        // Impression stats are global, so the count is compared with its value before this test.
        val before = AdServices.stats().impressions
        val c = shown()
        val view = c.banner
        assertTrue(view.isAttachedToWindow)
        assertEquals(1, c.childCount)
        assertEquals("b", view.placementId)
        assertSame(UnityBannerSize.standard, view.size)
        view.listener!!.onBannerClick(view)
        TestSdk.idle()
        assertEquals(listOf("presented Unity", "clicked"), events)
        assertEquals(before + 1, AdServices.stats().impressions)
    }

    @Test
    fun refreshCountsShownTicksThenDetaches() {
        val ctl = Robolectric.buildActivity(Activity::class.java)
        val c = shown { ctl.setup().get() }
        val first = c.banner
        TestSdk.idle(1000)
        ctl.pause()
        TestSdk.idle(5000)
        ctl.resume()
        c.visibility = View.GONE
        assertEquals(0, c.childCount)
        TestSdk.idle(5000)
        c.visibility = View.VISIBLE
        TestSdk.idle(1000)
        // Only 2 s of shown time have passed, 1 s before the pause and 1 s after showing again, so
        // paused and hidden time must not count toward the 3 s refresh.
        assertSame(first, c.banner)
        assertEquals(listOf("presented Unity"), events)
        // The third shown second reaches the 3 s interval, and the extra idle lets the new view
        // load and be presented.
        TestSdk.idle(1000)
        TestSdk.idle()
        val second = c.banner
        assertNotSame(first, second)
        assertNull(first.listener)
        assertEquals(2, events.size)
        // After destroy, ten more seconds must bring no new view and no new presentation.
        c.destroy()
        TestSdk.idle(10_000)
        assertEquals(0, c.childCount)
        assertNull(second.listener)
        assertEquals(2, events.size)
    }

    @Test
    fun mrecLoadsNextOnHide() {
        val c = shown(AdSize.MEDIUM_RECTANGLE)
        val first = c.banner
        assertEquals(300 to 250, first.size.width to first.size.height)
        assertEquals("m", first.placementId)
        // The MREC view must outlast the 3 s interval and be replaced only after a hide.
        TestSdk.idle(5000)
        assertSame(first, c.banner)
        c.visibility = View.GONE
        TestSdk.idle()
        c.visibility = View.VISIBLE
        TestSdk.idle()
        assertNotSame(first, c.banner)
        assertEquals(2, events.size)
    }

    @Test
    fun endedAdLoadsNext() {
        val c = shown()
        val first = c.banner
        // A NO_FILL on the view already shown is expected to load and present the next one.
        first.listener!!.onBannerFailedToLoad(first, BannerErrorInfo("gone", BannerErrorCode.NO_FILL))
        TestSdk.idle()
        assertNotSame(first, c.banner)
        assertEquals(listOf("presented Unity", "presented Unity"), events)
    }

    @Test
    fun disabledManagerStopsRefresh() {
        val c = shown()
        val first = c.banner
        TestSdk.start(config("\"disabled\":true,"))
        TestSdk.idle(1000)
        // The restart with normal config must not revive this container's refresh either.
        TestSdk.start(config())
        TestSdk.idle(10_000)
        assertSame(first, c.banner)
        assertEquals(1, events.size)
    }
}
