// Stand-in for the Vungle SDK: banner ad, its view and sizes.
package com.vungle.ads

import android.content.Context
import android.view.ViewGroup
import android.widget.RelativeLayout

/**
 * This stub has no BANNER_SHORT (300 x 50) size, which the real SDK's enum offers.
 */
enum class BannerAdSize(val width: Int, val height: Int) {
    BANNER(320, 50),
    BANNER_LEADERBOARD(728, 90),
    VUNGLE_MREC(300, 250)
}

class BannerView(context: Context) : RelativeLayout(context) {
    internal var onShown: (() -> Unit)? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val callback = onShown
        onShown = null
        callback?.invoke()
    }
}

class BannerAd(context: Context, placementId: String, val adSize: BannerAdSize) : BaseAd(context, placementId) {
    private var view: BannerView? = null
    private var finished = false

    override fun onLoaded() {
        if (finished) return
        val created = BannerView(context)
        created.onShown = { main().post { adListener?.onAdImpression(this) } }
        view = created
        super.onLoaded()
    }

    fun getBannerView(): BannerView? = view

    fun finishAd() {
        finished = true
        adListener = null
        view?.let { v ->
            v.onShown = null
            (v.parent as? ViewGroup)?.removeView(v)
        }
        view = null
    }
}
