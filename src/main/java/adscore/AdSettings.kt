package adscore

import android.content.Context
import com.velvovik.internal.services.AdServices
import org.json.JSONObject

/**
 * The app's settings from its config: the interstitial interval and the consent options. The
 * consent result from the dialog is kept in the app's preferences.
 */
object AdSettings {
    private var interval = 0
    private var regulation = ""
    private var forced = false
    private var requested = false
    /**
     * 4 is also what load sets when the config has no flowStatus.
     */
    private var flowStatus = 4
    var privacyPolicyUrl: String? = null
        private set
    var consentDisabled = false
        private set

    internal fun load(config: JSONObject) {
        // optInt gives 0 for a missing key, which turns the interval off.
        interval = config.optInt("interstitialInterval")
        // A config without consent reads as an empty object, so every option falls back to its
        // default.
        val consent = config.optJSONObject("consent") ?: JSONObject()
        regulation = consent.optString("regulation")
        forced = consent.optBoolean("forced")
        requested = consent.optBoolean("requested")
        flowStatus = consent.optInt("flowStatus", 4)
        // optString never returns null, so after load this holds a string even when the key is
        // missing.
        privacyPolicyUrl = consent.optString("policyUrl")
        consentDisabled = consent.optBoolean("disabled")
    }

    /** Seconds that must pass after an interstitial closes before the next one; 0 for none. */
    fun timeout(): Int = interval

    fun getRegulation(): String = regulation

    fun isConsentFlowForced(): Boolean = forced

    fun isConsentFlowRequested(): Boolean = requested

    fun getConsentFlowStatus(): Int = flowStatus

    /** The stored dialog result: 1 accepted, 2 declined, 0 not asked. */
    fun getConsentStatusCode(): Int = prefs().getInt("consent", 0)

    fun setConsentStatusCode(code: Int) {
        // apply writes to disk in the background; a read right after still sees the new value.
        prefs().edit().putInt("consent", code).apply()
    }

    /**
     * AdServices.appContext must be set before the first consent read or write.
     */
    private fun prefs() =
        AdServices.appContext.getSharedPreferences("velvovik.sdk", Context.MODE_PRIVATE)
}
