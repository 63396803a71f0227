package com.velvovik.mediation

import android.os.SystemClock
import com.velvovik.internal.mediation.NetworkInfo

/**
 * One place in a waterfall or auction. Status: 0 none, 1 waiting to be created, 2 loading,
 * 3 loaded, 30 + error code failed, 40 timed out, 41 penalised, 51 unsupported, 52 no adapter.
 */
abstract class MediationUnit(val placementId: String, info: MediationInfo?) : BidResult {

    override var networkInfo: MediationInfo = info ?: NetworkInfo()

    override val network: String
        get() = networkInfo.network

    override val cpm: Double
        get() = 0.0

    var statusCode = 0
    var error = ""

    /** Elapsed-realtime before which no new request is made. */
    private var retryAt = 0L

    open fun isRequestAllowed(): Boolean = SystemClock.elapsedRealtime() >= retryAt

    open fun isAdCached(): Boolean = statusCode == 3

    /** Penalises the unit for [timeout] seconds; 0 lifts the penalty. */
    fun setErrorDelay(error: String, timeout: Int, adRequestId: Int) {
        this.error = error
        statusCode = 41
        // The timeout is in seconds: 30 means no request for the next 30000 ms.
        retryAt = SystemClock.elapsedRealtime() + timeout * 1000L
    }

    /** Marks the failure with its error code; a negative delay takes the default 30 s. */
    open fun onRequestFailed(message: String, code: Int, delay: Int) {
        error = message
        // Codes 0..9 map to 30..39 and anything else to 30: code 3 gives 33, code 12 gives 30.
        statusCode = if (code in 0..9) 30 + code else 30
        // Here the delay is in ms, unlike setErrorDelay: -1 gives 30000 and 360000 gives six
        // minutes.
        retryAt = SystemClock.elapsedRealtime() + if (delay < 0) 30_000 else delay
    }

    /** The request did not answer in time: penalised for 30 s and marked 40. */
    open fun onRequestTimeout() {
        setErrorDelay("Timeout", 30, -1)
        // Set after setErrorDelay so that 40 replaces its 41.
        statusCode = 40
    }

    open fun disposeAd() {
        // retryAt is kept, so a penalty outlasts the dispose.
        statusCode = 0
    }
}
