// Stand-in for the Pangle SDK: interstitial ad, its request and listeners.
package com.bytedance.sdk.openadsdk.api.interstitial

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.bytedance.sdk.openadsdk.api.PangleAd
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import java.util.UUID

class PAGInterstitialRequest

interface PAGInterstitialAdLoadListener {
    fun onAdLoaded(ad: PAGInterstitialAd?)
    fun onError(code: Int, message: String?)
}

interface PAGInterstitialAdInteractionListener {
    fun onAdShowed()
    fun onAdClicked()
    fun onAdDismissed()
}

class PAGInterstitialAd private constructor(private val slotId: String) : PangleAd {
    override val mediaExtraInfo: Map<String, Any>? = mapOf("tag_id" to UUID.randomUUID().toString())
    private var listener: PAGInterstitialAdInteractionListener? = null
    private var shown = false

    fun setAdInteractionListener(listener: PAGInterstitialAdInteractionListener?) {
        this.listener = listener
    }

    fun show(activity: Activity?) {
        val main = Handler(Looper.getMainLooper())
        main.post {
            if (activity == null || shown) return@post
            shown = true
            listener?.onAdShowed()
            // No ad appears and the dismissal comes PLAYBACK_MS later on its own, while a real
            // interstitial stays until the user closes it.
            main.postDelayed({ listener?.onAdDismissed() }, PLAYBACK_MS)
        }
    }

    companion object {
        const val PLAYBACK_MS = 1000L

        fun loadAd(slotId: String, request: PAGInterstitialRequest, listener: PAGInterstitialAdLoadListener) {
            Handler(Looper.getMainLooper()).post {
                when {
                    !PAGSdk.isInitSuccess() -> listener.onError(10000, "sdk not init")
                    slotId.isBlank() || !slotId.all { it in '0'..'9' } -> listener.onError(40006, "slot id is invalid")
                    else -> listener.onAdLoaded(PAGInterstitialAd(slotId))
                }
            }
        }
    }
}
