/*
 * Tests the Unity adapters in three ways: an interstitial shown through the SDK entry, how load
 * and show errors are mapped, and banner sizing, callbacks and disposal. Each test instance starts
 * its own SDK with a single Unity interstitial waterfall entry. It shares one Recorder for
 * app-level callbacks and a BaseAdContent whose onFailed stores each failure as "class message",
 * so the failures can be compared as strings.
 */
package com.velvovik.adapters.unity

import adsapi.AdSize
import adsapi.AdType
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAds.UnityAdsLoadError
import com.unity3d.ads.UnityAds.UnityAdsShowError
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.velvovik.Recorder
import com.velvovik.TestSdk
import com.velvovik.internal.content.AdActivityHelper
import com.velvovik.internal.content.BaseAdContent
import com.velvovik.internal.mediation.NetworkInfo
import com.velvovik.internal.services.AdServices
import com.velvovik.mediation.MediationAgent
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnityTest {
    /**
     * The placement ids are p for interstitial, b for banner, m for MREC and l for leaderboard.
     * The banner test checks that each size picks its own id.
     */
    private val net = """{"GameID":"g","inter_Id":"p","banner_Id":"b","banner_IdMREC":"m","banner_IdLEAD":"l"}"""
    private val m = TestSdk.start("""{"networks":{"Unity":$net},"Interstitial":{"waterfall":[{"net":"Unity","lvl":1,"cpm":1.0}]}}""")
    private val r = Recorder()
    private val errors = mutableListOf<String>()
    /**
     * Only onFailed is overridden; the other content callbacks reach the Recorder r.
     */
    private val content = object : BaseAdContent(m.nextController(), r) {
        override fun onFailed(agent: MediationAgent, error: Throwable) { errors += "${error.javaClass.simpleName} ${error.message}" }
    }

    @Test
    fun interstitialFromTheEntry() {
        val a = TestSdk.activity()
        m.load(AdType.Interstitial)
        TestSdk.idle()
        // A lambda rather than a value, so that each call re-reads whichever agent is ready at
        // that moment.
        val ad = { m.nextController().waterfall.getReadyAgent() as UnityInterstitialAdapter }
        val id = ad().creativeIdentifier!!
        m.show(AdType.Interstitial, a, r)
        TestSdk.idle()
        (AdActivityHelper.getCurrentAgent() as UnityInterstitialAdapter).onUnityAdsShowClick("p")
        TestSdk.idle(1000)
        assertEquals(listOf("shown Unity", "impression Unity", "clicked", "complete", "closed"), r.events)
        // After the ad closes, a new load yields a different ready agent, so its creative id
        // differs from the one shown.
        assertNotEquals(id, ad().creativeIdentifier)
    }

    @Test
    fun interstitialErrors() {
        val ad = UnityInterstitialAdapter("p")
        // Walks every load error value in declaration order; the expected list pairs each value
        // with its status and message in that same order.
        val load = UnityAdsLoadError.values().map {
            ad.onUnityAdsFailedToLoad("p", it, "m")
            "${ad.statusCode} ${ad.error}"
        }
        assertEquals(listOf("30 Not initialized", "30 m", "36 m", "33 No Fill", "32 No internet connection detected"), load)
        ad.contentListener = content
        // The first expected entry comes from the loop below, so this mismatched placement and the
        // null message on the next line add nothing to errors.
        ad.onUnityAdsShowFailure("q", UnityAdsShowError.NOT_READY, "m")
        ad.onUnityAdsShowFailure("p", UnityAdsShowError.NOT_READY, null)
        // Only NOT_INITIALIZED, NOT_READY, INVALID_ARGUMENT, NO_CONNECTION and ALREADY_SHOWING
        // reach onFailed; NO_CONNECTION arrives as an Error, the rest as exceptions.
        for (e in UnityAdsShowError.values()) ad.onUnityAdsShowFailure("p", e, "$e")
        // This timeout message is not in the expected list, so it is not passed on either.
        ad.onUnityAdsShowFailure("p", UnityAdsShowError.NOT_READY, "Show Invocation Timeout")
        // Showing on a finishing activity fails with an Error rather than an exception.
        ad.showAd(TestSdk.activity().apply { finish() })
        assertEquals(listOf("Exception NOT_INITIALIZED", "Exception NOT_READY", "Exception INVALID_ARGUMENT",
            "Error NO_CONNECTION", "Exception ALREADY_SHOWING", "Error Target activity is finishing"), errors)
    }

    @Test
    fun bannerSizesAndFailures() {
        TestSdk.activity()
        // Unity is initialized directly so that the banner adapters built below can request ads.
        UnityAds.initialize(AdServices.appContext, "g", false, null)
        // Three adapters are built through the adapter manager from the Unity network entry, and
        // one is built directly with an empty placement and no content listener.
        val ads = listOf(AdSize.BANNER, AdSize.LEADERBOARD, AdSize.MEDIUM_RECTANGLE).map {
            (AdServices.adapterManager.getAdapter("Unity")!!.initBanner(NetworkInfo("Unity", "", net, 1), it) as UnityBannerAdapter)
                .apply { contentListener = content; requestAd() }
        } + UnityBannerAdapter("").apply { requestAd() }
        TestSdk.idle()
        // BANNER, LEADERBOARD and MEDIUM_RECTANGLE map to placements b, l and m at their standard
        // pixel sizes, each with status 3. The adapter with no placement gets no view and status
        // 33.
        assertEquals(listOf("b 320x50" to 3, "l 728x90" to 3, "m 300x250" to 3, null to 33),
            ads.map { it.view?.run { "$placementId ${size.width}x${size.height}" } to it.statusCode })
        // Click and shown callbacks with a null view still reach the Recorder, but only after the
        // looper runs.
        ads[0].onBannerClick(null)
        ads[0].onBannerShown(null)
        val v = ads[1].view!!
        // A failure carrying error info keeps its message w under 30; with no info at all, the
        // next line gives "30 Unknown error".
        ads[1].onBannerFailedToLoad(v, BannerErrorInfo("w", BannerErrorCode.WEBVIEW_ERROR))
        ads[2].onBannerFailedToLoad(null, null)
        val v2 = ads[0].view!!
        // Disposing drops the view at once, yet the old views keep their listeners until queued
        // main-thread work runs.
        ads[0].disposeAd()
        assertNull(ads[0].view)
        assertTrue(v.listener != null && v2.listener != null)
        TestSdk.idle()
        assertEquals(listOf("clicked", "impression ", "30 w", "30 Unknown error"), r.events + ads.subList(1, 3).map { "${it.statusCode} ${it.error}" })
        // After idling, both detached views have lost their listeners, and the failed leaderboard
        // adapter has dropped its view.
        assertTrue(v.listener == null && v2.listener == null && ads[1].view == null)
    }
}
