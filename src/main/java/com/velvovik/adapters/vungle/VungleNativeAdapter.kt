/*
 * Fills a banner slot with a Vungle native ad. requestAd builds a NativeAd and loads it with the
 * given markup, with this agent as its listener. On load, it wraps itself in a NativeAdView that
 * then serves as the slot's view. The headline, body and call to action are read from the loaded
 * ad, and Vungle's callbacks are mapped to the agent's load, click, revenue and error paths
 * through VungleErrorMapper.
 */
package com.velvovik.adapters.vungle

import android.view.View
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdView
import com.vungle.ads.BaseAd
import com.vungle.ads.BaseAdListener
import com.vungle.ads.NativeAd
import com.vungle.ads.VungleError
import java.lang.ref.WeakReference

/** A native ad (format 9) shown in a banner slot: bound into a NativeAdView when placed. */
internal class VungleNativeAdapter(id: String, private val adMarkup: String?) :
    MediationBannerAgent(id), BaseAdListener, NativeAdContent {

    init {
        waitForPayments = true
    }

    private var nativeAd: NativeAd? = null
    private var adView: NativeAdView? = null

    /**
     * Stays null until onAdLoaded builds the view, and is null again after disposeAd.
     */
    override val view: View?
        get() = adView

    /**
     * These text fields are null before a request or after disposal.
     */
    override val headline: String?
        get() = nativeAd?.getAdTitle()
    override val body: String?
        get() = nativeAd?.getAdBodyText()
    override val callToAction: String?
        get() = nativeAd?.getAdCallToActionText()

    override fun registerView(view: View) {
        // Does nothing when no ad is held.
        nativeAd?.registerViewForInteraction(view)
    }

    override fun isAdCached(): Boolean = nativeAd != null && super.isAdCached()

    override fun requestAd() {
        val ad = NativeAd(context, placementId)
        // The listener is set before load so that every result reaches this agent.
        ad.adListener = this
        ad.load(adMarkup)
        nativeAd = ad
    }

    override fun disposeAd() {
        super.disposeAd()
        // Unregisters the view from the ad before dropping it, so the ad stops handling that
        // view's interactions.
        nativeAd?.unregisterView()
        nativeAd = null
        adView = null
    }

    override fun onAdLoaded(baseAd: BaseAd) {
        val view = NativeAdView(context)
        view.layoutParams = createLayoutParams()
        // A WeakReference, so the view does not keep this agent alive.
        view.setPendingAd(WeakReference(this))
        adView = view
        // Recorded before onAdLoaded so that listeners see it.
        creativeIdentifier = baseAd.creativeId
        onAdLoaded()
    }

    override fun onAdClicked(baseAd: BaseAd) {
        onAdClicked()
    }

    override fun onAdImpression(baseAd: BaseAd) {
        onAdRevenuePaid()
    }

    override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
        // For example, NO_SERVE becomes onAdFailedToLoad(3), which AgentHelper reports as "No
        // Fill".
        VungleErrorMapper.notifyLoadError(this, adError)
    }

    override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
        VungleErrorMapper.notifyShowError(this, adError)
    }

    /**
     * Start, end and leaving the app trigger nothing.
     */
    override fun onAdStart(baseAd: BaseAd) {}

    override fun onAdEnd(baseAd: BaseAd) {}

    override fun onAdLeftApplication(baseAd: BaseAd) {}
}
