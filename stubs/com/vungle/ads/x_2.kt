// Stand-in for the Vungle SDK: banner ad, its view and sizes.
package com.vungle.ads

import android.content.Context
import android.view.ViewGroup
import android.widget.RelativeLayout

enum class z_2(val width: Int, val height: Int) {
    BANNER(320, 50),
    BANNER_LEADERBOARD(728, 90),
    VUNGLE_MREC(300, 250)
}

class b0_2(context: Context) : RelativeLayout(context) {
    internal var onShown: (() -> Unit)? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val callback = onShown
        onShown = null
        callback?.invoke()
    }
}

class x_2(context: Context, placementId: String, val adSize: z_2) : e0_2(context, placementId) {
    private var view: b0_2? = null
    private var finished = false

    override fun onLoaded() {
        if (finished) return
        val created = b0_2(context)
        created.onShown = { main().post { adListener?.onAdImpression(this) } }
        view = created
        super.onLoaded()
    }

    fun getBannerView(): b0_2? = view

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
