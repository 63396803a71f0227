// Stand-in for the Vungle SDK: base ad with markup loading, and the ad listeners.
package com.vungle.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONException
import org.json.JSONObject

interface BaseAdListener {
    fun onAdLoaded(baseAd: BaseAd)
    fun onAdStart(baseAd: BaseAd)
    fun onAdImpression(baseAd: BaseAd)
    fun onAdEnd(baseAd: BaseAd)
    fun onAdClicked(baseAd: BaseAd)
    fun onAdLeftApplication(baseAd: BaseAd)
    fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError)
    fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError)
}

interface RewardedAdListener : BaseAdListener {
    fun onAdRewarded(baseAd: BaseAd)
}

abstract class BaseAd(val context: Context, val placementId: String) {
    var adListener: BaseAdListener? = null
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
                !VungleAds.isInitialized() -> fail(VungleError.NOT_INITIALIZED, "SDK is not initialized")
                json == null -> fail(VungleError.INVALID_AD_MARKUP, "Ad markup is invalid")
                json.getString("placement") != placementId ->
                    fail(VungleError.PLACEMENT_MISMATCH, "Markup is for placement ${json.getString("placement")}, not $placementId")
                json.optLong("expires", Long.MAX_VALUE) <= System.currentTimeMillis() ->
                    fail(VungleError.AD_EXPIRED, "Ad markup has expired")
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
        adListener?.onAdFailedToLoad(this, VungleError(code, message))
    }

    private fun parse(adMarkup: String?): JSONObject? {
        // Null or blank markup fails here as INVALID_AD_MARKUP, but the real SDK loads a
        // non-bidding ad from its servers when given null.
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
