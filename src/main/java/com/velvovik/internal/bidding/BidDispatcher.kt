package com.velvovik.internal.bidding

import android.content.Context
import ads.BidConfig
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.MainScheduler
import com.velvovik.sdk.base.ScheduledTask

/**
 * Runs one unit's bid request at a time under a timeout. The unit hands its answer to its session,
 * which ends the request here.
 */
internal class BidDispatcher(private val context: Context, private val config: BidConfig) {
    private var unit: BiddingUnit? = null
    private var task: ScheduledTask? = null

    fun isActive(): Boolean = unit != null

    fun startRequest(unit: BiddingUnit, timeout: Int) {
        this.unit = unit
        // 2 marks the unit as requesting; its old error is cleared.
        unit.statusCode = 2
        unit.error = ""
        task = MainScheduler.schedule(timeout.toLong()) {
            task = null
            // A timer that fires after another request has started is ignored.
            if (this.unit === unit) unit.onRequestTimeout()
        }
        try {
            unit.requestBid(BidRequest(context, config, unit))
        } catch (e: Throwable) {
            // A request that throws fails at once with code 0 instead of waiting for the timeout.
            unit.onRequestFailed(e.toString(), 0, 360000)
        }
    }

    /** True when the answer is the running request's own, which ends it. */
    fun isNotActual(unit: BiddingUnit): Boolean = unit === this.unit

    fun cancel() {
        // Ends the timer and detaches the unit, so a late answer no longer matches.
        task?.cancel()
        task = null
        unit = null
    }
}
