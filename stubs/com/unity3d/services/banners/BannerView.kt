// Stand-in for the Unity Ads SDK: banner view, sizes and error info.
package com.unity3d.services.banners

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsLoadOptions

enum class BannerErrorCode { UNKNOWN, NATIVE_ERROR, WEBVIEW_ERROR, NO_FILL }

class BannerErrorInfo(val errorMessage: String, val errorCode: BannerErrorCode)

class UnityBannerSize(val width: Int, val height: Int) {
    companion object {
        val standard = UnityBannerSize(320, 50)
        val leaderboard = UnityBannerSize(728, 90)
    }
}

class BannerView(activity: Activity, val placementId: String, val size: UnityBannerSize) : RelativeLayout(activity) {
    interface IListener {
        fun onBannerLoaded(view: BannerView?)
        fun onBannerShown(view: BannerView?)
        fun onBannerClick(view: BannerView?)
        fun onBannerFailedToLoad(view: BannerView?, info: BannerErrorInfo?)
        fun onBannerLeftApplication(view: BannerView?)
    }

    var listener: IListener? = null
    private var loaded = false
    private var shown = false
    private var destroyed = false

    private fun main() = Handler(Looper.getMainLooper())

    /**
     * The options are ignored, only an uninitialized SDK or a blank placement id fails, and
     * nothing is drawn, while the real banner fetches and renders an ad.
     */
    fun load(options: UnityAdsLoadOptions) {
        main().post {
            if (destroyed) return@post
            when {
                !UnityAds.isInitialized() ->
                    listener?.onBannerFailedToLoad(this, BannerErrorInfo("not initialized", BannerErrorCode.NATIVE_ERROR))
                placementId.isBlank() ->
                    listener?.onBannerFailedToLoad(this, BannerErrorInfo("No fill for placement", BannerErrorCode.NO_FILL))
                else -> {
                    loaded = true
                    listener?.onBannerLoaded(this)
                    if (isAttachedToWindow) markShown()
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        markShown()
    }

    private fun markShown() {
        if (!loaded || shown) return
        shown = true
        main().post { listener?.onBannerShown(this) }
    }

    fun destroy() {
        listener = null
        destroyed = true
        (parent as? ViewGroup)?.removeView(this)
        loaded = false
    }
}
