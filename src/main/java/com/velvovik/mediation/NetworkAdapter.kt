package com.velvovik.mediation

import adsapi.AdSize
import com.velvovik.mediation.bidding.BiddingUnit
import errors.UnsupportedFormatException
import org.json.JSONObject

/**
 * One network: initialises its SDK once for every waiting listener and creates the agents and
 * bidding units, with placement ids from the network's settings.
 */
abstract class NetworkAdapter(val network: String) {

    /** The network's settings from the app's config. */
    var settings = JSONObject()

    /** Why initialisation failed; null while it has not failed. */
    var errorMessage: String? = null
        private set

    private var initialized = false
    private var initializing = false
    private val waiting = ArrayList<MediationInitListener>()

    fun isInitialized(): Boolean = initialized

    fun initialize(listener: MediationInitListener) {
        // Each listener is held once, however often it calls.
        if (!waiting.contains(listener)) waiting.add(listener)
        // While an initialisation runs, later callers only wait for its single onInitialized.
        if (initializing) return
        initializing = true
        try {
            initSdk()
        } catch (e: Throwable) {
            // A throwing initSdk ends initialisation at once as failed, with the exception text.
            onInitialized(e.toString())
        }
    }

    /** Starts the network's SDK; it ends in onInitialized. */
    protected abstract fun initSdk()

    protected fun onInitialized(error: String?) {
        errorMessage = error
        initialized = error == null
        initializing = false
        // Copied and cleared before the callbacks, so a listener that calls initialize again waits
        // for a new round.
        val listeners = waiting.toList()
        waiting.clear()
        for (listener in listeners) listener.onMediationInitialized(this)
    }

    open fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent = throw UnsupportedFormatException()

    open fun initInterstitial(info: MediationInfo): MediationAgent = throw UnsupportedFormatException()

    open fun initRewarded(info: MediationInfo): MediationAgent = throw UnsupportedFormatException()

    open fun initBidding(format: Int, info: MediationInfo, size: AdSize?): BiddingUnit = throw UnsupportedFormatException()

    /** The placement id for a format bit, empty when the settings have none. */
    protected fun placementId(info: MediationInfo, format: Int, size: AdSize? = null): String {
        // No fitting key throws UnsupportedFormatException. A key with no value in the settings
        // gives "".
        val key = info.getUnitName("Id", format, size, true, true) ?: throw UnsupportedFormatException()
        return info.getSettings().optString(key)
    }

    /** 2 for an MREC, 1 for a leaderboard, else 0, in the order getUnitName checks them. */
    protected fun sizeIdOf(size: AdSize): Int = when {
        // A height of 250 or more gives 2. A height of 90 to 249 gives 1 only at leaderboard width
        // or wider.
        size.height > 249 -> 2
        size.height > 89 && size.width >= AdSize.LEADERBOARD.width -> 1
        else -> 0
    }
}
