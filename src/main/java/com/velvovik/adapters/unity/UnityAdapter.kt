/*
 * Connects Unity Ads to the mediation layer. It initialises Unity with the GameID and test flag
 * from its settings and reports the result through onInitialized. It also builds interstitial
 * agents and sized banner agents.
 */
package com.velvovik.adapters.unity

import adsapi.AdSize
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds
import com.velvovik.internal.services.AdServices
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.NetworkAdapter

/** Unity Ads: initialised with the settings' GameID; interstitial and banner agents. */
internal class UnityAdapter : NetworkAdapter("Unity"), IUnityAdsInitializationListener {

    override fun initSdk() {
        UnityAds.initialize(AdServices.appContext, settings.optString("GameID"), settings.optBoolean("test"), this)
    }

    override fun onInitializationComplete() = onInitialized(null)

    override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError?, message: String?) =
        onInitialized(message ?: error.toString())

    override fun initInterstitial(info: MediationInfo): MediationAgent =
        UnityInterstitialAdapter(placementId(info, 2))

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent =
        UnityBannerAdapter(placementId(info, 1, size)).also { it.sizeId = sizeIdOf(size) }
}
