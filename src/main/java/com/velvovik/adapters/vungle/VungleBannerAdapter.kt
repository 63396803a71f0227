/*
 * Wraps a Vungle BannerAd as a mediation banner agent, loading optional ad markup from bidding.
 * onRequestMainThread creates the BannerAd, sets this as listener and loads it. The view is set
 * only in onAdLoaded, and only when the SDK supplies a banner view. The bannerAd field backs
 * isAdCached and disposal. Load and play failures both go through VungleErrorMapper's load-error
 * path.
 */
package com.velvovik.adapters.vungle

import android.view.Gravity
import com.velvovik.mediation.MediationBannerAgent
import com.vungle.ads.BannerAd
import com.vungle.ads.BannerAdSize
import com.vungle.ads.BannerView
import com.vungle.ads.BaseAd
import com.vungle.ads.BaseAdListener
import com.vungle.ads.VungleError

internal class VungleBannerAdapter(id: String, private val adMarkup: String?) :
    MediationBannerAgent(id), BaseAdListener {

    init {
        waitForPayments = true
    }

    private var bannerView: BannerView? = null

    override val view: BannerView?
        get() = bannerView

    fun setBannerView(bannerView: BannerView?) {
        this.bannerView = bannerView
    }

    private var bannerAd: BannerAd? = null

    override fun disposeAd() {
        super.disposeAd()
        // The BannerAd is finished on the main thread before both references are cleared.
        destroyMainThread(bannerAd)
        bannerAd = null
        setBannerView(null)
    }

    override fun isAdCached(): Boolean {
        // Caching needs a live BannerAd as well as the base agent's own check.
        return bannerAd != null && super.isAdCached()
    }

    /**
     * Only BannerAd targets are handled, by calling finishAd. super.onDestroyMainThread is not invoked
     * here.
     */
    override fun onDestroyMainThread(target: Any) {
        if (target is BannerAd) {
            target.finishAd()
        }
    }

    override fun onRequestMainThread() {
        // For example, sizeId 2 requests an MREC, 1 a leaderboard, and anything else the standard
        // banner.
        val size = when (sizeId) {
            2 -> BannerAdSize.VUNGLE_MREC
            1 -> BannerAdSize.BANNER_LEADERBOARD
            else -> BannerAdSize.BANNER
        }
        val bannerAd = BannerAd(context, placementId, size)
        bannerAd.adListener = this
        bannerAd.load(adMarkup)
        this.bannerAd = bannerAd
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onAdClicked(baseAd: BaseAd) {
        onAdClicked()
    }

    override fun onAdEnd(baseAd: BaseAd) {
    }

    override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
        VungleErrorMapper.notifyLoadError(this, adError)
    }

    override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
        // Play failures are routed through the load-failure handler above, so they reach
        // notifyLoadError.
        onAdFailedToLoad(baseAd, adError)
    }

    override fun onAdImpression(baseAd: BaseAd) {
        onAdRevenuePaid()
    }

    override fun onAdLeftApplication(baseAd: BaseAd) {
    }

    override fun onAdLoaded(baseAd: BaseAd) {
        // If the SDK returns no banner view, neither a loaded nor a failed callback is issued from
        // here.
        val bannerView = bannerAd?.getBannerView()
        if (bannerView != null) {
            bannerView.layoutParams = createLayoutParams()
            bannerView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            setBannerView(bannerView)
            creativeIdentifier = baseAd.creativeId
            onAdLoaded()
        }
    }

    override fun onAdStart(baseAd: BaseAd) {
    }
}
