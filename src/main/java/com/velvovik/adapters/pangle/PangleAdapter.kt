/*
 * Connects the Pangle SDK to the mediation layer. The adapter initialises Pangle with the AppID
 * from its settings and acts as the init callback, passing the outcome to onInitialized. It builds
 * one interstitial agent per waterfall entry. Each agent requests an ad from Pangle, holds the
 * loaded PAGInterstitialAd, and maps Pangle's show events onto the agent's own callbacks.
 */
package com.velvovik.adapters.pangle

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.PangleAd
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGInitCallback
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest
import com.velvovik.internal.services.AdServices
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.NetworkAdapter

/** An agent that holds the Pangle ad it loaded until it shows. */
internal interface PangleAdHolder {
    fun setLoadedAd(ad: PangleAd)
}

/** Pangle: initialised with the settings' AppID; interstitial agents. */
internal class PangleAdapter : NetworkAdapter("Pangle"), PAGInitCallback {

    override fun initSdk() {
        PAGSdk.init(AdServices.appContext, PAGConfig(settings.optString("AppID")), this)
    }

    /**
     * A null message reports success. On failure, fail(3, "bad id") reports "bad id Code: 3".
     */
    override fun success() = onInitialized(null)

    override fun fail(code: Int, msg: String) = onInitialized("$msg Code: $code")

    override fun initInterstitial(info: MediationInfo): MediationAgent =
        PangleInterstitialAgent(placementId(info, 2))
}

internal class PangleInterstitialAgent(slotId: String) : MediationAgent(slotId), PangleAdHolder {

    private var interstitialAd: PAGInterstitialAd? = null

    override fun setLoadedAd(ad: PangleAd) {
        // The ad must be a PAGInterstitialAd; any other PangleAd type throws ClassCastException.
        interstitialAd = ad as PAGInterstitialAd
    }

    /**
     * Both the base state and a held ad are needed.
     */
    override fun isAdCached(): Boolean = super.isAdCached() && interstitialAd != null

    override fun requestAd() {
        PAGInterstitialAd.loadAd(placementId, PAGInterstitialRequest(), object : PAGInterstitialAdLoadListener {
            override fun onAdLoaded(ad: PAGInterstitialAd?) {
                // onAdLoaded is reported only when handleLoadedAd accepts the ad.
                if (handleLoadedAd(ad)) onAdLoaded()
            }

            override fun onError(code: Int, message: String?) = notifyLoadFailure(code, message)
        })
    }

    override fun showAd(activity: Activity) {
        // With no ad held, it reports not ready and returns without showing.
        val ad = interstitialAd ?: return onAdNotReadyToShow()
        // The listener is set before show so that no event is missed.
        ad.setAdInteractionListener(object : PAGInterstitialAdInteractionListener {
            override fun onAdShowed() = onAdShown()
            // The label is needed here; a bare onAdClicked would call the listener's own method
            // again.
            override fun onAdClicked() = this@PangleInterstitialAgent.onAdClicked()
            override fun onAdDismissed() = onAdClosed()
        })
        ad.show(activity)
    }

    override fun disposeAd() {
        super.disposeAd()
        // Clearing the reference makes isAdCached false until the next load.
        interstitialAd = null
    }
}
