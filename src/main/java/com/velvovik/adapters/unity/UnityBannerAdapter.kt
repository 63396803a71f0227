/*
 * Wraps a Unity Ads BannerView as a mediation banner agent. requestAd hands off to
 * requestMainThread. onRequestMainThread builds a view sized from sizeId, registers this as its
 * listener and loads it under a fresh random object id kept as creativeIdentifier. Listener
 * callbacks forward click, load, failure and show, with a shown banner reported as revenue paid.
 * Both disposal and load failure destroy the view on the main thread and clear the field.
 */
package com.velvovik.adapters.unity

import com.velvovik.mediation.MediationBannerAgent
import com.unity3d.ads.UnityAdsLoadOptions
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import java.util.UUID

internal class UnityBannerAdapter(
    placement: String
) : MediationBannerAgent(placement), BannerView.IListener {

    init {
        waitForPayments = true
    }

    private var bannerView: BannerView? = null

    override val view: BannerView?
        get() = bannerView

    fun setBannerView(bannerView: BannerView?) {
        this.bannerView = bannerView
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(bannerView)
        setBannerView(null)
    }

    override fun onDestroyMainThread(target: Any) {
        // The base handling runs first; only BannerView targets are then destroyed here.
        super.onDestroyMainThread(target)
        if (target is BannerView) {
            target.destroy()
        }
    }

    override fun onRequestMainThread() {
        // For example, sizeId 2 gives a 300x250 banner, 1 gives a leaderboard, and 0 or any other
        // value gives the standard size.
        val size = when (sizeId) {
            2 -> UnityBannerSize(300, 250)
            1 -> UnityBannerSize.leaderboard
            else -> UnityBannerSize.standard
        }
        val view = BannerView(findActivity(), placementId, size)
        setBannerView(view)
        view.listener = this

        // The same random id is stored and passed as the load object id, so the loaded creative
        // can be matched to this request.
        creativeIdentifier = UUID.randomUUID().toString()
        val options = UnityAdsLoadOptions()
        options.setObjectId(creativeIdentifier)
        view.load(options)
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onBannerClick(view: BannerView?) {
        onAdClicked()
    }

    override fun onBannerFailedToLoad(view: BannerView?, info: BannerErrorInfo?) {
        // The failed view is torn down before the failure is reported, so view returns null
        // afterward.
        destroyMainThread(bannerView)
        setBannerView(null)
        when {
            info == null -> {
                onAdFailedToLoad("Unknown error", 0)
            }
            // A NO_FILL error gets its own code; every other error passes its message with 0.
            info.errorCode == BannerErrorCode.NO_FILL -> {
                onAdFailedToLoad(3)
            }
            else -> {
                onAdFailedToLoad(info.errorMessage, 0)
            }
        }
    }

    override fun onBannerLeftApplication(view: BannerView?) {}

    override fun onBannerLoaded(view: BannerView?) {
        onAdLoaded()
    }

    override fun onBannerShown(view: BannerView?) {
        onAdRevenuePaid()
    }
}
