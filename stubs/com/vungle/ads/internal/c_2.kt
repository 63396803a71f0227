// Stand-in for the Vungle SDK: placement descriptor from the server config (empty until a caller registers one).
package com.vungle.ads.internal

import java.util.concurrent.ConcurrentHashMap

class c_2(val referenceId: String, val type: String, val headerBidding: Boolean) {
    companion object {
        val placements: MutableMap<String, c_2> = ConcurrentHashMap()

        fun getPlacement(placementId: String): c_2? = placements[placementId]
    }

    fun isInterstitial(): Boolean = type == "interstitial"
    fun isRewardedVideo(): Boolean = type == "rewarded"
    fun isMREC(): Boolean = type == "mrec"
    fun isBannerNonMREC(): Boolean = type == "banner"
    fun isNative(): Boolean = type == "native"
}
