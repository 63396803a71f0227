/*
 * Drives a Unity Ads interstitial through the static UnityAds load and show calls, with this agent
 * as both load and show listener. onRequestMainThread creates a random creativeIdentifier and
 * loads with it. showAd reuses that id as the show object id, so a show relies on an earlier
 * request. Load errors map to agent failure codes, and show callbacks become shown, clicked,
 * completed and closed events.
 */
package com.velvovik.adapters.unity

import android.app.Activity
import com.velvovik.mediation.MediationAgent
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsLoadOptions
import com.unity3d.ads.UnityAdsShowOptions
import java.util.UUID

internal class UnityInterstitialAdapter(
    placementId: String
) : MediationAgent(placementId), IUnityAdsLoadListener, IUnityAdsShowListener {

    override fun onRequestMainThread() {
        creativeIdentifier = UUID.randomUUID().toString()
        val options = UnityAdsLoadOptions()
        options.setObjectId(creativeIdentifier)
        UnityAds.load(placementId, options, this)
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd(activity: Activity) {
        // A finishing activity is rejected before UnityAds.show is called.
        if (activity.isFinishing) {
            onAdFailedToShow(Error("Target activity is finishing"))
            return
        }
        val options = UnityAdsShowOptions()
        options.setObjectId(creativeIdentifier)
        UnityAds.show(activity, placementId, options, this)
    }

    // Load Listener

    override fun onUnityAdsAdLoaded(placement: String?) {
        onAdLoaded()
    }

    override fun onUnityAdsFailedToLoad(
        placement: String?,
        error: UnityAds.UnityAdsLoadError?,
        message: String?
    ) {
        // A null error and any type not listed fall to the else branch with code 0.
        when (error) {
            UnityAds.UnityAdsLoadError.NO_FILL -> onAdFailedToLoad(3)
            UnityAds.UnityAdsLoadError.INVALID_ARGUMENT -> onAdFailedToLoad(message, 6)
            UnityAds.UnityAdsLoadError.INITIALIZE_FAILED -> onAdFailedToLoad("Not initialized", 0)
            UnityAds.UnityAdsLoadError.TIMEOUT -> onAdFailedToLoad(2)
            else -> onAdFailedToLoad(message, 0)
        }
    }

    // Show Listener

    override fun onUnityAdsShowClick(placement: String?) {
        onAdClicked()
    }

    override fun onUnityAdsShowComplete(
        placement: String?, state: UnityAds.UnityAdsShowCompletionState?
    ) {
        // onAdCompleted fires only for COMPLETED. onAdClosed fires for every completion state, for
        // example SKIPPED.
        if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
            onAdCompleted()
        }
        onAdClosed()
    }

    override fun onUnityAdsShowFailure(
        placement: String?, error: UnityAds.UnityAdsShowError?, message: String?
    ) {
        // Failures for another placement, or with a null error or message, produce no callback.
        if (placement != placementId || error == null || message == null) return
        when (error) {
            // TIMEOUT and INTERNAL_ERROR are dropped. NO_CONNECTION is reported as an Error. Any
            // other error is reported as an Exception unless its message contains "Show Invocation
            // Timeout".
            UnityAds.UnityAdsShowError.TIMEOUT, UnityAds.UnityAdsShowError.INTERNAL_ERROR -> {}
            UnityAds.UnityAdsShowError.NO_CONNECTION -> onAdFailedToShow(Error(message))
            else -> if(message.indexOf("Show Invocation Timeout") < 0) {
                onAdFailedToShow(Exception(message))
            }
        }

    }

    override fun onUnityAdsShowStart(placement: String?) {
        onAdShown()
    }
}
