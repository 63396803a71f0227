// Stand-in for the Vungle SDK: fullscreen ads (interstitial and rewarded).
package com.vungle.ads

import android.content.Context

abstract class BaseFullscreenAd(context: Context, placementId: String) : BaseAd(context, placementId) {
    companion object {
        const val PLAYBACK_MS = 1000L
    }

    /**
     * The stub ignores context and shows nothing; the real SDK opens a fullscreen ad activity.
     */
    fun play(context: Context?) {
        main().post {
            when {
                !loaded -> adListener?.onAdFailedToPlay(this, VungleError(VungleError.AD_NOT_LOADED, "Ad is not loaded"))
                played -> adListener?.onAdFailedToPlay(this, VungleError(VungleError.AD_ALREADY_PLAYED, "Ad was already played"))
                else -> {
                    played = true
                    adListener?.onAdStart(this)
                    adListener?.onAdImpression(this)
                    main().postDelayed({ onPlaybackFinished() }, PLAYBACK_MS)
                }
            }
        }
    }

    protected open fun onPlaybackFinished() {
        adListener?.onAdEnd(this)
    }
}

class InterstitialAd(context: Context, placementId: String) : BaseFullscreenAd(context, placementId)

class RewardedAd(context: Context, placementId: String) : BaseFullscreenAd(context, placementId) {
    override fun onPlaybackFinished() {
        (adListener as? RewardedAdListener)?.onAdRewarded(this)
        super.onPlaybackFinished()
    }
}
