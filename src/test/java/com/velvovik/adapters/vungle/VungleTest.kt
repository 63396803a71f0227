/*
 * Tests Vungle adapters against a local bid server. The tests cover a rewarded ad won by bid, the
 * mapping of load and show errors, when a banner counts as cached, what a banner bid request
 * contains, and a native banner bound into a NativeAdView. Each test starts the SDK with
 * bidEndpoint pointing at the server, Vungle placement ids, and one ad-type section whose bidding
 * list comes from the caller. A Recorder listens for every callback.
 */
package com.velvovik.adapters.vungle

import adsapi.AdImpression
import adsapi.AdSize
import adsapi.AdType
import android.view.Gravity
import bidserver.LocalBidServer
import com.velvovik.Recorder
import com.velvovik.TestSdk
import com.velvovik.TestSdk.until
import com.velvovik.internal.content.BaseAdContent
import com.velvovik.internal.impl.AdViewListener
import com.velvovik.internal.impl.BannerContainer
import com.velvovik.internal.services.AdServices
import com.velvovik.mediation.MediationAgent
import com.velvovik.sdk.nativead.NativeAdView
import com.vungle.ads.InitializationListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VungleTest {
    private val s = LocalBidServer()
    private val rec = Recorder()

    /**
     * Closes the bid server after each test so that no test reuses another's server.
     */
    @After fun close() = s.close()

    /**
     * The type parameter names the config section; the bidder text goes inside the bidding array,
     * so an empty string leaves that array empty.
     */
    private fun start(type: String, bidder: String) = TestSdk.start(
        """{"bidEndpoint":"${s.baseUrl}","networks":{"Vungle":{"AppID":"a","PublisherID":"p","EndPointID":"e",
        "reward_Id":"rw","banner_Id":"bn","banner_native_Id":"nat"}},"$type":{"bidding":[$bidder]}}"""
    ).also { it.listener = rec }

    @Test fun rewardedFromBid() {
        val m = start("Rewarded", """{"net":"Vungle"}""")
        val act = TestSdk.activity()
        m.load(AdType.Rewarded)
        // The bid is answered from another thread, so the looper is pumped until the load callback
        // arrives.
        until { rec.events.isNotEmpty() }
        m.show(AdType.Rewarded, act, rec)
        // Advancing the clock by 1100 ms lets the show run to completion. The wait that follows
        // covers the reload that adds the sixth event.
        TestSdk.idle(1100)
        until { rec.events.size == 6 }
        assertEquals(listOf("loaded Rewarded", "shown Vungle", "impression Vungle", "complete", "closed", "loaded Rewarded"), rec.events)
        val ad = rec.last!!
        // The impression carries the first bid's crid and price from the server, with
        // priceAccuracy 0.
        assertEquals(s.bids[0].getString("crid") + " " + s.bids[0].getDouble("price") + " 0", "${ad.creativeIdentifier} ${ad.cpm} ${ad.priceAccuracy}")
    }

    @Test fun errorMapper() {
        val m = start("Interstitial", "")
        val a = VungleInterstitialAdapter("p", null)
        // Feeds a Vungle error with message m through the load mapper, then reads back the
        // adapter's status and message.
        fun load(code: Int) = a.run { VungleErrorMapper.notifyLoadError(this, VungleError(code, "m")); "$statusCode $error" }
        assertEquals("33 No Fill", load(VungleError.NO_SERVE))
        assertEquals("32 No internet connection detected", load(VungleError.NETWORK_ERROR))
        assertEquals("30 Not initialized", load(VungleError.NOT_INITIALIZED))
        assertEquals("36 m", load(VungleError.INVALID_AD_MARKUP))
        assertEquals("36 m", load(VungleError.PLACEMENT_MISMATCH))
        assertEquals("30 m", load(VungleError.AD_EXPIRED))
        // The codes above still allow requests to be made.
        assertTrue(a.isRequestAllowed())
        assertEquals("30 m Code: 500", load(500))
        // Unknown code 500 appends " Code: 500" to the message and blocks further requests.
        assertFalse(a.isRequestAllowed())
        val got = mutableListOf<String?>()
        a.contentListener = object : BaseAdContent(m.nextController(), null) {
            override fun onFailed(agent: MediationAgent, error: Throwable) { got += error.message }
        }
        for (c in listOf(401, 402, 403, 500)) VungleErrorMapper.notifyShowError(a, VungleError(c, "e$c"))
        // Show codes 401, 402 and 403 all become the fixed "Ad not ready to show", while 500 keeps
        // its own message.
        assertEquals(listOf("Ad not ready to show", "Ad not ready to show", "Ad not ready to show", "e500"), got)
    }

    @Test fun bannerCachedRule() {
        start("Banner", "")
        // The banner adapter needs the Vungle SDK initialized; the listener ignores both outcomes.
        VungleAds.init(AdServices.appContext, "a", object : InitializationListener {
            override fun onSuccess() {}
            override fun onError(vungleError: VungleError) {}
        })
        // The markup names creative c1. Even with statusCode already set to 3, the adapter is not
        // cached until requestAd finishes.
        val b = VungleBannerAdapter("b", """{"placement":"b","creative":"c1"}""").apply { sizeId = 2; statusCode = 3 }
        assertFalse(b.isAdCached())
        b.requestAd()
        TestSdk.idle()
        assertTrue(b.isAdCached())
        val v = b.view!!
        // The creative id comes from the markup, and with sizeId 2 the view is centered and 300
        // pixels wide.
        assertEquals("c1 ${Gravity.CENTER} 300", "${b.creativeIdentifier} ${v.gravity} ${v.layoutParams.width}")
        // Disposing both clears the cache state and drops the view.
        b.disposeAd()
        assertFalse(b.isAdCached())
        assertNull(b.view)
    }

    @Test fun bannerBidAsksForBanner() {
        val c = start("Banner", """{"net":"Vungle"}""").createBanner(TestSdk.activity(), AdSize.BANNER)
        c.load()
        // Waits until the server has produced a bid, which means the request below has been
        // recorded.
        until { s.bids.isNotEmpty() }
        val imp = s.requests[0].getJSONArray("imp").getJSONObject(0)
        val banner = imp.getJSONObject("banner")
        // For a BANNER container the impression uses tagid bn from banner_Id, instl 0,
        // placementtype banner and width 320.
        assertEquals("bn 0 banner 320", "${imp.getString("tagid")} ${imp.getInt("instl")} ${banner.getJSONObject("ext").getString("placementtype")} ${banner.getInt("w")}")
        // Destroys the container and runs pending work before the server is closed in the After
        // step.
        c.destroy()
        TestSdk.idle()
    }

    @Test fun nativeBanner() {
        // A bidder entry with format 9 makes the banner native; the native placement comes from
        // banner_native_Id, set to nat.
        val c = start("Banner", """{"net":"Vungle","format":9}""").createBanner(TestSdk.activity(), AdSize.BANNER)
        var ev = ""
        c.setAdListener(object : AdViewListener {
            override fun onAdViewPresented(view: BannerContainer, info: AdImpression) { ev += info.creativeIdentifier }
            override fun onAdViewClicked(view: BannerContainer) { ev += " click" }
        })
        c.load()
        until { ev.isNotEmpty() }
        val v = c.getChildAt(0) as NativeAdView
        // The served headline names the native placement, and the call to action reads Open.
        assertEquals("Ad for nat Open", "${v.headlineView.text} ${v.callToActionView.text}")
        // A click on the NativeAdView reaches onAdViewClicked, because the ad registers the view
        // when it is bound.
        v.performClick()
        TestSdk.idle()
        assertEquals(s.bids[0].getString("crid") + " click", ev)
        c.destroy()
        TestSdk.idle()
    }
}
