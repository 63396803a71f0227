package com.velvovik.internal.mediation

import adsapi.AdSize
import adsapi.AdType
import android.app.Activity
import android.content.Context
import android.util.Log
import ads.BidConfig
import com.velvovik.internal.AgentHelper
import com.velvovik.internal.bidding.BiddingSession
import com.velvovik.internal.bidding.NetworkBiddingUnit
import com.velvovik.internal.content.AdActivityHelper
import com.velvovik.internal.services.AdServices
import com.velvovik.mediation.BidResult
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationUnit
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.AdLoadCallback
import com.velvovik.sdk.MediationManager
import com.velvovik.sdk.base.MainScheduler
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * Loads one ad type: a bidding round first, then its waterfall with the best bid as floor. It
 * tells its observer when an ad is ready or the load failed, and hands the best ready agent to
 * the content that shows it.
 */
internal class MediationController(
    val source: MediationManager?,
    override val adType: AdType,
    val appContext: Context,
    section: JSONObject,
    networks: JSONObject,
    test: Boolean,
    private val observer: AdLoadCallback,
    val bannerSize: AdSize? = null
) : ContentController {

    /**
     * The type name alone for fullscreen formats; a 320x50 banner size adds " 320x50" to it.
     */
    override val adUnitId: String = adType.name + (bannerSize?.let { " ${it.width}x${it.height}" } ?: "")

    /**
     * The floor comes from the section's "floor" and defaults to 0.0. The timeout is in ms, taken
     * from AdServices.
     */
    private val config = BidConfig(section.optDouble("floor", 0.0), test, AdServices.loadTimeout)
    private var activity: WeakReference<Activity>? = null
    /**
     * Keeps onAdLoaded to one call per ready ad. takeReadyAgent and clearActive reset it.
     */
    private var loadedNotified = false

    /** The best bid of the round; the waterfall stops at the first cheaper unit. */
    var floorPrice = 0.0
        private set

    val waterfall: Waterfall
    val bidding: BiddingSession

    init {
        // "net" is required: getString throws JSONException and fails the whole constructor. The
        // settings text is empty when networks has no entry for the unit.
        fun info(unit: JSONObject): NetworkInfo {
            val net = unit.getString("net")
            return NetworkInfo(
                net, unit.optString("label"),
                networks.optJSONObject(net)?.toString() ?: "", unit.optInt("lvl")
            )
        }
        val units = ArrayList<MediationUnit>()
        var priority = 0
        section.optJSONArray("waterfall")?.let {
            for (i in 0 until it.length()) {
                val unit = it.getJSONObject(i)
                units.add(NoRequestUnit(info(unit), unit.optDouble("cpm", 0.0)))
                // The waterfall's priority is the highest "lvl" among its units; it is 0 when
                // there are none.
                priority = maxOf(priority, unit.optInt("lvl"))
            }
        }
        waterfall = Waterfall(adType, units.toTypedArray(), priority, this)
        val bidders = ArrayList<BiddingUnit>()
        section.optJSONArray("bidding")?.let {
            for (i in 0 until it.length()) {
                val unit = it.getJSONObject(i)
                // A bidder without its own "format" bids for this controller's ad type.
                val format = unit.optInt("format", adType.format)
                val mediation = unit.optString("mediation")
                try {
                    // A unit with "mediation" bids through NetworkBiddingUnit. Otherwise the
                    // registered adapter's unit is used, and a network with no adapter is skipped.
                    // Any exception, such as a missing "net" or the default initBidding's
                    // UnsupportedFormatException, is logged and drops only that bidder.
                    bidders.add(
                        if (mediation.isNotEmpty()) NetworkBiddingUnit(format, info(unit), mediation)
                        else AdServices.adapterManager.getAdapter(unit.getString("net"))
                            ?.initBidding(format, info(unit), bannerSize) ?: continue
                    )
                } catch (e: Exception) {
                    Log.w(MediationAgent.LOG_TAG, "$adUnitId: bidder ${unit.optString("net")} skipped: $e")
                }
            }
        }
        bidding = BiddingSession(adType, bidders.toTypedArray(), this)
    }

    /** The attached activity, else the application. */
    val context: Context?
        get() = activity?.get() ?: appContext

    fun attachActivity(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    fun getConfig(): BidConfig = config

    fun getRequestTimeout(): Int = AdServices.loadTimeout

    override fun getZone(): MediationManager? = source

    /** Starts a load; an interstitial waits out its interval first. */
    fun startLoading() {
        // Only interstitials wait here. Every other type starts at once.
        val delay = if (adType == AdType.Interstitial) AdActivityHelper.getRefreshDelay() else 0
        if (delay > 0) MainScheduler.schedule(delay.toLong()) { beginLoading() }
        else beginLoading()
    }

    private fun beginLoading() {
        // The previous round's winning bid must not cut this round's waterfall.
        floorPrice = 0.0
        bidding.startRequest(this)
        // With no bidders, the waterfall starts right away instead of after a round.
        if (bidding.getUnits().isEmpty()) waterfall.startRequest(this)
    }

    /** The bidding round ended: the best bid wins, else the waterfall loads alone. */
    fun onRequestFinished() {
        // Only cached bids (status 3) count, highest cpm first.
        val bids = bidding.getUnits().filter { it.isAdCached() }.sortedByDescending { it.cpm }
        // With no bid, the waterfall runs with the floor left at 0.0 by beginLoading.
        val winner = bids.firstOrNull() ?: return waterfall.startRequest(this)
        // The winning price becomes the floor, so waterfall units below it are skipped.
        updateCpm(winner.cpm)
        // The runner-up is the second-highest bid, or null when only one bid came back.
        bidding.onWin(winner, bids.getOrNull(1))
        bidding.onLoss(winner, bids.getOrNull(1))
    }

    fun onSessionDone() {
        // The bid's ad is reported before the waterfall goes on looking.
        notifyCompleted()
        waterfall.startRequest(this)
    }

    fun onSessionFailed() {
        waterfall.startRequest(this)
    }

    fun updateCpm(cpm: Double) {
        // The floor only rises: at 2.0, updateCpm(1.5) leaves it at 2.0.
        if (cpm > floorPrice) floorPrice = cpm
    }

    fun reportPrice(cpm: Double) {
        if (AdServices.isDebugEnabled()) {
            Log.println(Log.VERBOSE, MediationAgent.LOG_TAG, "$adUnitId: waterfall price " + AdServices.formatForPrice.format(cpm))
        }
    }

    fun setUnitStatus(unit: BidResult, source: Int) {
        if (AdServices.isDebugEnabled() && unit is MediationUnit) {
            Log.println(
                Log.VERBOSE, MediationAgent.LOG_TAG,
                "$adUnitId [${unit.networkInfo.identifier}] status ${unit.statusCode} from $source ${unit.error}"
            )
        }
    }

    override fun onAgentError(unit: MediationUnit, e: Throwable) {
        Log.println(Log.WARN, MediationAgent.LOG_TAG, "$adUnitId [${unit.networkInfo.identifier}] $e")
        AdServices.stats().recordFailure(adType.name, e.toString())
    }

    fun hasReadyAd(): Boolean = waterfall.getReadyAgent() != null || bidding.getBestCachedAd() != null

    /** Tells the observer once that an ad is ready. */
    fun notifyCompleted() {
        // Nothing is reported when no ad is ready or the current one was already announced.
        if (loadedNotified || !hasReadyAd()) return
        loadedNotified = true
        observer.onAdLoaded(adType)
    }

    /** Tells the observer the load failed, with the last unit error, when nothing is ready. */
    fun notifyFailed() {
        // Without a unit error, the message falls back to AgentHelper's text for status 3.
        if (!hasReadyAd()) observer.onAdFailedToLoad(
            adType, waterfall.getUnits().lastOrNull { it.error.isNotEmpty() }?.error ?: AgentHelper.getStatusText(3)
        )
    }

    /** The best ready agent, bid or waterfall, prepared to go on screen; the next one is news. */
    fun takeReadyAgent(): MediationAgent? {
        // Cleared so that the next ready ad is announced again.
        loadedNotified = false
        val bid = bidding.getBestCachedAd()
        val agent = waterfall.getReadyAgent()
        // On equal prices the bid wins over the waterfall agent.
        if (bid != null && (agent == null || bid.cpm >= agent.cpm)) {
            bidding.prepareToPresent(bid)
            return bid
        }
        agent?.let { waterfall.present(it) }
        return agent
    }

    /** A shown ad ended: the next ready ad is reported again. */
    fun clearActive() {
        loadedNotified = false
    }

    /** Bids are for one impression: a new round follows every show. */
    fun resetSession() {
        bidding.dispose()
    }
}
