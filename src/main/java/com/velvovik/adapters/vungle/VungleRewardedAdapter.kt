package com.velvovik.adapters.vungle

import com.vungle.ads.BaseAd
import com.vungle.ads.RewardedAd
import com.vungle.ads.RewardedAdListener

/** A rewarded ad: loaded through the interstitial's accessors; the reward is its completion. */
internal class VungleRewardedAdapter(id: String, adMarkup: String?) :
    VungleInterstitialAdapter(id, adMarkup), RewardedAdListener {

    override fun requestAd() {
        // Built on the application context, not the activity.
        val rewardedAd = RewardedAd(context.applicationContext, placementId)
        rewardedAd.adListener = this
        rewardedAd.load(getAdMarkup())
        // Stored in the interstitial slot so the parent's show and dispose handle it.
        setInterstitialAd(rewardedAd)
    }

    override fun onAdRewarded(baseAd: BaseAd) {
        // The reward is reported as completion.
        onAdCompleted()
    }
}
