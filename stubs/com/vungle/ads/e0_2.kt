// Stand-in for the Vungle SDK: base ad with markup loading, and the ad listeners.
package com.vungle.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONException
import org.json.JSONObject

interface f0_2 {
    fun onAdLoaded(baseAd: e0_2)
    fun onAdStart(baseAd: e0_2)
    fun onAdImpression(baseAd: e0_2)
    fun onAdEnd(baseAd: e0_2)
    fun onAdClicked(baseAd: e0_2)
    fun onAdLeftApplication(baseAd: e0_2)
    fun onAdFailedToLoad(baseAd: e0_2, adError: j2_2)
    fun onAdFailedToPlay(baseAd: e0_2, adError: j2_2)
}

interface RewardedAdListener : f0_2 {
    fun onAdRewarded(baseAd: e0_2)
}

abstract class e0_2(val context: Context, val placementId: String) {
    var adListener: f0_2? = null
    var creativeId: String? = null
        private set
    protected var loaded = false
    protected var played = false
    protected var markup: JSONObject? = null

    protected fun main() = Handler(Looper.getMainLooper())

    fun load(adMarkup: String?) {
        main().post {
            val json = parse(adMarkup)
            when {
                !VungleAds.isInitialized() -> fail(j2_2.NOT_INITIALIZED, "SDK is not initialized")
                json == null -> fail(j2_2.INVALID_AD_MARKUP, "Ad markup is invalid")
                json.getString("placement") != placementId ->
                    fail(j2_2.PLACEMENT_MISMATCH, "Markup is for placement ${json.getString("placement")}, not $placementId")
                json.optLong("expires", Long.MAX_VALUE) <= System.currentTimeMillis() ->
                    fail(j2_2.AD_EXPIRED, "Ad markup has expired")
                else -> {
                    markup = json
                    creativeId = json.getString("creative")
                    loaded = true
                    onLoaded()
                }
            }
        }
    }

    private fun fail(code: Int, message: String) {
        adListener?.onAdFailedToLoad(this, j2_2(code, message))
    }

    private fun parse(adMarkup: String?): JSONObject? {
        if (adMarkup.isNullOrBlank()) return null
        val json = try {
            JSONObject(adMarkup)
        } catch (e: JSONException) {
            return null
        }
        if (json.opt("placement") !is String || json.opt("creative") !is String) return null
        return json
    }

    protected open fun onLoaded() {
        adListener?.onAdLoaded(this)
    }

    fun canPlayAd(): Boolean = loaded && !played
}
