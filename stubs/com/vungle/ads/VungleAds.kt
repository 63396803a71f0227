// Stand-in for the Vungle SDK: initialization, bidding token and error type.
package com.vungle.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import org.json.JSONObject
import java.util.UUID

open class VungleError(val code: Int, val errorMessage: String) : Exception(errorMessage) {
    companion object {
        const val NOT_INITIALIZED = 6
        const val INVALID_AD_MARKUP = 201
        const val PLACEMENT_MISMATCH = 202
        const val NO_SERVE = 301
        const val NETWORK_ERROR = 302
        const val AD_NOT_LOADED = 401
        const val AD_ALREADY_PLAYED = 402
        const val AD_EXPIRED = 403
    }
}

interface InitializationListener {
    fun onSuccess()
    fun onError(vungleError: VungleError)
}

object VungleAds {
    @Volatile
    private var initialized = false
    @Volatile
    private var appId = ""
    @Volatile
    private var sessionId = ""

    /**
     * The stub only rejects a blank app id and makes no server request, unlike the real SDK.
     */
    fun init(context: Context, appId: String, callback: InitializationListener) {
        Handler(Looper.getMainLooper()).post {
            if (appId.isBlank()) {
                callback.onError(VungleError(VungleError.NOT_INITIALIZED, "App id is empty"))
            } else {
                this.appId = appId
                sessionId = UUID.randomUUID().toString()
                initialized = true
                callback.onSuccess()
            }
        }
    }

    fun isInitialized(): Boolean = initialized

    /**
     * The stub returns a fixed string; the real SDK reports its own version.
     */
    fun getSdkVersion(): String = "7.0.0-standin"

    fun getBiddingToken(context: Context): String? {
        if (!initialized) return null
        val json = JSONObject()
            .put("app_id", appId)
            .put("package", context.packageName)
            .put("session", sessionId)
        return Base64.encodeToString(json.toString().toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }
}
