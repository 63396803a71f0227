// Stand-in for the Unity Ads SDK: initialization, load and show listener interfaces.
package com.unity3d.ads

interface IUnityAdsInitializationListener {
    fun onInitializationComplete()
    fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError?, message: String?)
}

interface IUnityAdsLoadListener {
    fun onUnityAdsAdLoaded(placement: String?)
    fun onUnityAdsFailedToLoad(placement: String?, error: UnityAds.UnityAdsLoadError?, message: String?)
}

interface IUnityAdsShowListener {
    fun onUnityAdsShowStart(placement: String?)
    fun onUnityAdsShowClick(placement: String?)
    fun onUnityAdsShowComplete(placement: String?, state: UnityAds.UnityAdsShowCompletionState?)
    fun onUnityAdsShowFailure(placement: String?, error: UnityAds.UnityAdsShowError?, message: String?)
}
