// Stand-in for the Unity Ads SDK: initialization, load and show of fullscreen placements.
package com.unity3d.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object UnityAds {
    const val PLAYBACK_MS = 1000L

    enum class UnityAdsInitializationError { INTERNAL_ERROR, INVALID_ARGUMENT }
    enum class UnityAdsLoadError { INITIALIZE_FAILED, INTERNAL_ERROR, INVALID_ARGUMENT, NO_FILL, TIMEOUT }
    enum class UnityAdsShowError { NOT_INITIALIZED, NOT_READY, INVALID_ARGUMENT, NO_CONNECTION, ALREADY_SHOWING, INTERNAL_ERROR, TIMEOUT }
    enum class UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    @Volatile
    private var initialized = false

    // (placementId, objectId) pairs loaded and not yet shown; touched on the main thread only.
    private val loaded = mutableSetOf<Pair<String, String?>>()

    private fun main() = Handler(Looper.getMainLooper())

    /**
     * The context and test mode are ignored and only a blank game id fails, while the real SDK
     * uses the context to start.
     */
    fun initialize(context: Context, gameId: String, testMode: Boolean, listener: IUnityAdsInitializationListener?) {
        main().post {
            if (gameId.isBlank()) {
                listener?.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "Game id is empty")
            } else {
                initialized = true
                listener?.onInitializationComplete()
            }
        }
    }

    fun isInitialized(): Boolean = initialized

    fun load(placementId: String, options: UnityAdsLoadOptions, listener: IUnityAdsLoadListener) {
        val objectId = options.getObjectId()
        main().post {
            when {
                !initialized ->
                    listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "not initialized")
                placementId.isBlank() ->
                    listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INVALID_ARGUMENT, "Placement id is empty")
                else -> {
                    loaded.add(Pair(placementId, objectId))
                    listener.onUnityAdsAdLoaded(placementId)
                }
            }
        }
    }

    fun show(activity: Activity, placementId: String, options: UnityAdsShowOptions, listener: IUnityAdsShowListener) {
        val objectId = options.getObjectId()
        main().post {
            when {
                !initialized ->
                    listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_INITIALIZED, "not initialized")
                !loaded.remove(Pair(placementId, objectId)) ->
                    listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Placement $placementId is not ready")
                else -> {
                    listener.onUnityAdsShowStart(placementId)
                    // No ad appears: COMPLETED follows PLAYBACK_MS later on its own and no click
                    // is reported, whereas the real SDK plays the ad and reports what the user
                    // did.
                    main().postDelayed({
                        listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED)
                    }, PLAYBACK_MS)
                }
            }
        }
    }
}
