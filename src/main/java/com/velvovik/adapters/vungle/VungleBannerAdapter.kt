package com.velvovik.adapters.vungle

import android.view.Gravity
import com.velvovik.mediation.MediationBannerAgent
import com.vungle.ads.b0_2
import com.vungle.ads.e0_2
import com.vungle.ads.f0_2
import com.vungle.ads.j2_2
import com.vungle.ads.x_2
import com.vungle.ads.z_2

internal class VungleBannerAdapter(id: String, private val adMarkup: String?) :
    MediationBannerAgent(id), f0_2 {

    init {
        waitForPayments = true
    }

    private var bannerView: b0_2? = null

    override val view: b0_2?
        get() = bannerView

    fun setBannerView(bannerView: b0_2?) {
        this.bannerView = bannerView
    }

    private var bannerAd: x_2? = null

    /**
     * The ad is handed to destroyMainThread before the references are cleared. After this,
     * isAdCached returns false.
     */
    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(bannerAd)
        bannerAd = null
        setBannerView(null)
    }

    /**
     * A cached state from super is not enough; a bannerAd must also exist.
     */
    override fun isAdCached(): Boolean {
        return bannerAd != null && super.isAdCached()
    }

    /**
     * Only x_2 targets are handled, by calling finishAd. super.onDestroyMainThread is not invoked
     * here.
     */
    override fun onDestroyMainThread(target: Any) {
        if (target is x_2) {
            target.finishAd()
        }
    }

    override fun onRequestMainThread() {
        // sizeId 2 gives MREC and 1 gives leaderboard. Any other value gives the standard banner.
        val size = when (sizeId) {
            2 -> z_2.VUNGLE_MREC
            1 -> z_2.BANNER_LEADERBOARD
            else -> z_2.BANNER
        }
        val bannerAd = x_2(context, placementId, size)
        // The listener is set before load so load callbacks reach this adapter.
        bannerAd.adListener = this
        bannerAd.load(adMarkup)
        this.bannerAd = bannerAd
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onAdClicked(baseAd: e0_2) {
        onAdClicked()
    }

    override fun onAdEnd(baseAd: e0_2) {
    }

    override fun onAdFailedToLoad(baseAd: e0_2, adError: j2_2) {
        VungleErrorMapper.notifyLoadError(this, adError)
    }

    override fun onAdFailedToPlay(baseAd: e0_2, adError: j2_2) {
        // Play failures go through the same mapper as load failures.
        onAdFailedToLoad(baseAd, adError)
    }

    override fun onAdImpression(baseAd: e0_2) {
        onAdRevenuePaid()
    }

    override fun onAdLeftApplication(baseAd: e0_2) {
    }

    /**
     * If the ad has no banner view, nothing is reported. Layout and gravity are applied before the
     * view is exposed and onAdLoaded fires.
     */
    override fun onAdLoaded(baseAd: e0_2) {
        val bannerView = bannerAd?.getBannerView()
        if (bannerView != null) {
            bannerView.layoutParams = createLayoutParams()
            bannerView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            setBannerView(bannerView)
            creativeIdentifier = baseAd.creativeId
            onAdLoaded()
        }
    }

    override fun onAdStart(baseAd: e0_2) {
    }
}
