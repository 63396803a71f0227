// Stand-in for the Vungle SDK: a placement descriptor from the server config.
package com.vungle.ads.internal.model

class Placement(val referenceId: String, val type: String, val headerBidding: Boolean) {
    fun isInterstitial(): Boolean = type == "interstitial"
    fun isRewardedVideo(): Boolean = type == "rewarded"
    fun isMREC(): Boolean = type == "mrec"
    fun isBannerNonMREC(): Boolean = type == "banner"
    fun isNative(): Boolean = type == "native"
}
