// Stand-in for the Vungle SDK: fullscreen ads (interstitial and rewarded).
package com.vungle.ads

import android.content.Context

abstract class n0_2(context: Context, placementId: String) : e0_2(context, placementId) {
    companion object {
        const val PLAYBACK_MS = 1000L
    }

    fun play(context: Context?) {
        main().post {
            when {
                !loaded -> adListener?.onAdFailedToPlay(this, j2_2(j2_2.AD_NOT_LOADED, "Ad is not loaded"))
                played -> adListener?.onAdFailedToPlay(this, j2_2(j2_2.AD_ALREADY_PLAYED, "Ad was already played"))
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

class v0_2(context: Context, placementId: String) : n0_2(context, placementId)

class RewardedAd(context: Context, placementId: String) : n0_2(context, placementId) {
    override fun onPlaybackFinished() {
        (adListener as? RewardedAdListener)?.onAdRewarded(this)
        super.onPlaybackFinished()
    }
}
