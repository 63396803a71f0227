/*
 * Runs one bidding round for a mediation controller. It owns the units, starts a BidRequestTask to
 * collect their bids, and turns win and loss results into bid notices. After a win, a WinnerFlow
 * loads the winner's ad content, and the load callbacks report the session as done or failed. Only
 * one task may exist, and none may start while a winner is still loading. dispose cancels both and
 * releases every unit's ad.
 */
package com.velvovik.internal.bidding

import android.content.Context
import android.util.Log
import ads.BidConfig
import ads.BiddingType
import com.velvovik.internal.mediation.BiddingHost
import com.velvovik.internal.mediation.BiddingListener
import com.velvovik.internal.mediation.MediationController
import com.velvovik.internal.mediation.WinnerFlow
import com.velvovik.internal.services.AdServices
import com.velvovik.internal.toErrorCode
import com.velvovik.mediation.AdContent
import com.velvovik.mediation.BidResult
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.Scheduler
import java.util.Comparator

internal class BiddingSession(
    private val type: BiddingType,
    private val units: Array<BiddingUnit>,
    private val controller: MediationController
) : BiddingHost, BiddingListener, Comparator<BiddingUnit> {

    /**
     * Tracks the winner's content load; while it is active, canStart refuses a new request.
     */
    private var winnerFlow = WinnerFlow()
    private var task: BidRequestTask? = null

    override fun getAdType(): BiddingType {
        return type
    }

    override fun getConfig(): BidConfig {
        return controller.getConfig()
    }

    override val context: Context?
        get() = controller.context

    override fun title(): String = controller.adUnitId + " Bidding"

    fun getController(): MediationController {
        return controller
    }

    fun getUnits(): Array<BiddingUnit> {
        return units
    }

    fun canStart(): Boolean {
        return task == null && !winnerFlow.isActive()
    }

    fun startRequest(controller: MediationController) {
        // The controller argument, not the field, supplies the context and receives the cached
        // CPM. When a request cannot start, the price of the best cached unit is reported instead,
        // and a task that is still running is rescheduled by the call below.
        if (canStart()) {
            if (units.isEmpty()) {
                if (AdServices.isDebugEnabled()) {
                    Log.println(Log.VERBOSE, "CAS.AI", "${title()}: Skip empty request")
                }
                return
            }

            if (AdServices.isDebugEnabled()) {
                Log.println(Log.VERBOSE, "CAS.AI", "${title()}: Begin request")
            }
            val pluginContext = controller.context ?: AdServices.getRootView().context
            task = BidRequestTask(this, pluginContext)
        } else {
            getBestCachedUnit()?.let {
                controller.updateCpm(it.cpm)
            }
        }
        task?.let {
            Scheduler.schedule(it)
        }
    }

    override fun onAdFailedToLoad(agent: AdContent) {
        if (AdServices.isDebugEnabled()) {
            Log.println(Log.DEBUG, "CAS.AI", "${title()} [${agent.networkInfo.identifier}] Winner content failed to load: ${agent.error}")
        }
        // The winner flow stops and this session detaches as listener before the unit is told what
        // happened.
        winnerFlow.cancel()
        agent.loadListener = null

        units.find { it.adContent == agent }?.let {
            // For agent status 40 the unit becomes the content's listener again and handles the
            // result as a timeout; any other status fails the unit with a mapped error code.
            if (agent.statusCode == 40) {
                agent.loadListener = it
                it.onRequestTimeout()
            } else {
                it.onRequestFailed(agent.error, agent.statusCode.toErrorCode(), 360000)
            }
        }
        controller.onSessionFailed()
    }

    override fun onAdLoaded(agent: AdContent) {
        if (AdServices.isDebugEnabled()) {
            Log.println(Log.DEBUG, "CAS.AI", "${title()} [${agent.networkInfo.identifier}] Winner content loaded")
        }
        winnerFlow.cancel()
        agent.loadListener = null

        units.find { it.adContent == agent }?.let {
            // Notice 102, with the winner's own price and network, goes to every unit.
            BidNotice(this, it, 102, it.cpm, it.network).dispatch(units)
        }
        controller.onSessionDone()
    }

    override fun onUnitStatusChanged(unit: BidResult) {
        controller.setUnitStatus(unit, 1)
    }

    fun processWinner(winner: BiddingUnit) {
        try {
            // Existing content is reused, otherwise the unit creates it. A throw here or in any
            // later step reports the error and ends the session as failed.
            val content = winner.adContent ?: winner.createAdContent()
            content.loadListener = this
            // Content in status 2 is already loading, so the listener set above waits for its
            // callback. Cached content completes at once through onAdLoaded.
            if (content.statusCode == 2) {
                if (AdServices.isDebugEnabled()) {
                    Log.println(Log.VERBOSE, "CAS.AI", "${title()} [${winner.networkInfo.identifier}] Wait of Ad content loaded")
                }
            } else if (content.isAdCached()) {
                if (AdServices.isDebugEnabled()) {
                    Log.println(Log.VERBOSE, "CAS.AI", "${title()} [${winner.networkInfo.identifier}] Ready to present Ad content")
                }
                onAdLoaded(content)
            } else {
                winner.attachAd(content, this)
                if (AdServices.isDebugEnabled()) {
                    Log.println(Log.VERBOSE, "CAS.AI", "${title()} [${winner.networkInfo.identifier}] Begin load Ad content")
                }
                winnerFlow.startLoad(content)
            }
        } catch (e: Throwable) {
            winnerFlow.cancel()
            controller.onAgentError(winner, e)
            controller.onSessionFailed()
        }
    }

    fun prepareToPresent(agent: AdContent) {
        if (AdServices.isDebugEnabled()) {
            Log.println(Log.VERBOSE, "CAS.AI", "${title()} [${agent.networkInfo.identifier}] Prepare to present")
        }
        units.find { it.adContent == agent }?.let {
            it.setPresentListener(null)
            it.present()
        }
    }

    override fun compare(o1: BiddingUnit, o2: BiddingUnit): Int {
        // The arguments are swapped to give descending order: sorting CPMs 3.0 and 1.0 give
        // 1.0.compareTo(3.0) = -1, so 3.0 sorts first.
        return o2.sortingCpm().compareTo(o1.sortingCpm())
    }

    fun onWin(winner: BidResult, secondBid: BidResult?) {
        val beatCpm = winner.cpm
        if (AdServices.isDebugEnabled()) {
            Log.println(Log.DEBUG, "CAS.AI", "${title()} [${winner.networkInfo.identifier}] Won with ${AdServices.formatForPrice.format(beatCpm)}")
        }

        val bidUnit = winner as BiddingUnit
        // A direct winner loads its content at once; any other winner only gets a win notice with
        // a clearing price here.
        if (bidUnit.isDirect()) {
            processWinner(bidUnit)
        } else {
            // Clearing price starts 10% of the way from the second bid to the winning bid
            // and is raised to any higher bid below the winning one.
            var clearingPrice: Double
            var clearingNetwork: String
            if (secondBid == null) {
                clearingPrice = 0.0
                clearingNetwork = ""
            } else {
                val cpm = secondBid.cpm
                clearingPrice = cpm + (beatCpm - cpm) * 0.1
                clearingNetwork = secondBid.network
            }

            for (b in units) {
                if (b == winner) continue

                val cpm = b.cpm
                // Example: with a winning bid of 5.0 and a second bid of 2.0, the price starts at
                // 2.3. Another unit bidding 4.0 raises it to 4.0, and a bid of 5.0 or more is
                // ignored.
                if (clearingPrice < cpm && cpm < beatCpm) {
                    clearingPrice = cpm
                    clearingNetwork = b.network
                }
            }

            // With no second bid and no lower bid the price stays 0.0, so it falls back to 80% of
            // the winning bid, for example 4.0 for 5.0.
            if (clearingPrice < 0.0001) {
                clearingPrice = beatCpm * 0.8
            }
            if (AdServices.isDebugEnabled()) {
                Log.println(Log.VERBOSE, "CAS.AI", "${title()} [${winner.networkInfo.identifier}] Send Win notice, clearing price: ${AdServices.formatForPrice.format(clearingPrice)}")
            }
            // dispatchTo sends this notice to the winner alone, unlike dispatch, which goes over
            // all units.
            BidNotice(this, bidUnit, 0, clearingPrice, clearingNetwork).dispatchTo(bidUnit)
        }
    }

    fun onLoss(winner: BidResult, secondBid: BidResult?) {
        if (secondBid != null && AdServices.isDebugEnabled()) {
            Log.println(Log.DEBUG, "CAS.AI", "${title()} [${secondBid.networkInfo.identifier}] Loss with ${AdServices.formatForPrice.format(secondBid.cpm)}")
        }
        // Notice 103 carries the winner's price and network to all units, with a null unit.
        BidNotice(this, null, 103, winner.cpm, winner.network).dispatch(units)
    }

    fun onBidUnitUpdated(unit: BiddingUnit) {
        // The status is reported whether or not a task is running; a running task then decides
        // whether to cancel the dispatcher.
        onUnitStatusChanged(unit)
        task?.let {
            it.onBidNotActual(unit)
        }
    }

    fun onTaskFinished(task: BidRequestTask) {
        // Only the current task clears the slot and ends the request; a call from any other task
        // only logs a mismatch.
        if (task == this.task) {
            this.task = null
            controller.onRequestFinished()
        } else if (AdServices.isDebugEnabled()) {
            Log.println(Log.VERBOSE, "CAS.AI", "${title()}: Request Task mismatch")
        }
    }

    fun onBidFinished(unit: BiddingUnit) {
        controller.setUnitStatus(unit, 1)
        task?.let {
            it.onBidPriceReceived(unit)
        } ?: run {
            controller.updateCpm(unit.cpm)
            controller.onRequestFinished()
        }
    }

    fun dispose() {
        winnerFlow.cancel()
        task?.let {
            it.releaseOwner()
            task = null
        }
        for (unit in units) {
            unit.disposeAd()
        }
    }

    fun getBestCachedUnit(): BidResult? {
        var best: BidResult? = null
        for (unit in units) {
            // The check !(best.cpm > unit.cpm) lets an equal price replace the current best, so of
            // two cached units at 2.0 the later one wins.
            if (unit.isAdCached() && (best == null || !(best.cpm > unit.cpm))) {
                best = unit
            }
        }
        return best
    }

    fun getBestCachedAd(): AdContent? {
        val hasNetwork = AdServices.connectivity().isOnline()
        var best: AdContent? = null
        for (unit in units) {
            // The price test compares the chosen content's CPM with the unit's CPM. While the
            // device is offline, content that cannot be shown without a network never replaces the
            // best.
            if (unit.isAdCached() && (best == null || !(best.cpm > unit.cpm))) {
                val content = unit.adContent
                if (content != null && content.isAdCached()) {
                    if (hasNetwork || content.isShowWithoutNetwork()) {
                        best = content
                    } else if (AdServices.isDebugEnabled()) {
                        Log.println(Log.DEBUG, "CAS.AI", "${title()} [${unit.networkInfo.identifier}] Ready but show are not allowed without network connection")
                    }
                }
            }
        }
        return best
    }
}
