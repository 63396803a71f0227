package com.velvovik.adapters.vungle

import android.view.View
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdView
import com.vungle.ads.NativeAd
import com.vungle.ads.e0_2
import com.vungle.ads.f0_2
import com.vungle.ads.j2_2
import java.lang.ref.WeakReference

/** A native ad (format 9) shown in a banner slot: bound into a NativeAdView when placed. */
internal class VungleNativeAdapter(id: String, private val adMarkup: String?) :
    MediationBannerAgent(id), f0_2, NativeAdContent {

    init {
        waitForPayments = true
    }

    private var nativeAd: NativeAd? = null
    private var adView: NativeAdView? = null

    override val view: View?
        get() = adView

    override val headline: String?
        get() = nativeAd?.getAdTitle()
    override val body: String?
        get() = nativeAd?.getAdBodyText()
    override val callToAction: String?
        get() = nativeAd?.getAdCallToActionText()

    override fun registerView(view: View) {
        nativeAd?.registerViewForInteraction(view)
    }

    override fun isAdCached(): Boolean = nativeAd != null && super.isAdCached()

    override fun requestAd() {
        val ad = NativeAd(context, placementId)
        ad.adListener = this
        ad.load(adMarkup)
        nativeAd = ad
    }

    override fun disposeAd() {
        super.disposeAd()
        nativeAd?.unregisterView()
        nativeAd = null
        adView = null
    }

    override fun onAdLoaded(baseAd: e0_2) {
        val view = NativeAdView(context)
        view.layoutParams = createLayoutParams()
        view.setPendingAd(WeakReference(this))
        adView = view
        creativeIdentifier = baseAd.creativeId
        onAdLoaded()
    }

    override fun onAdClicked(baseAd: e0_2) {
        onAdClicked()
    }

    override fun onAdImpression(baseAd: e0_2) {
        onAdRevenuePaid()
    }

    override fun onAdFailedToLoad(baseAd: e0_2, adError: j2_2) {
        VungleErrorMapper.notifyLoadError(this, adError)
    }

    override fun onAdFailedToPlay(baseAd: e0_2, adError: j2_2) {
        VungleErrorMapper.notifyShowError(this, adError)
    }

    override fun onAdStart(baseAd: e0_2) {}

    override fun onAdEnd(baseAd: e0_2) {}

    override fun onAdLeftApplication(baseAd: e0_2) {}
}
