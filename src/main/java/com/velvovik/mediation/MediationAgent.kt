/*
 * Base for one network's ad. A subclass implements requestAd and maps its SDK's events to the on*
 * methods. Load outcomes go to loadListener, and show events go to contentListener, whose presence
 * also marks a banner as already on screen. initManager sets the price, the network info and the
 * manager behind adType, context and the log prefix.
 */
package com.velvovik.mediation

import adsapi.AdImpression
import adsapi.AdType
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import com.velvovik.internal.AgentHelper
import com.velvovik.internal.content.BaseAdContent
import com.velvovik.internal.mediation.AgentListener
import com.velvovik.internal.mediation.MediationListener
import com.velvovik.internal.mediation.WaterfallSource
import com.velvovik.internal.services.AdServices
import com.velvovik.sdk.base.MainThread

/**
 * One network's ad. An adapter turns its SDK's callbacks into the on* calls below; the agent
 * keeps its status and hands them to its load listener and to the content that shows it.
 */
abstract class MediationAgent(placementId: String) : MediationUnit(placementId, null), AdImpression {

    /**
     * Made settable here, because MediationUnit fixes cpm at 0.0.
     */
    override var cpm = 0.0
    override var priceAccuracy = 2
    override var creativeIdentifier: String? = null

    /** The network reports the impression itself, after the shown callback. */
    var waitForPayments = false

    var manager: WaterfallSource? = null
    var loadListener: AgentListener? = null
    var contentListener: BaseAdContent? = null

    override val adType: AdType
        get() = manager?.type ?: AdType.Interstitial

    override val identifier: String
        get() = networkInfo.identifier

    /**
     * Without a manager this is the SDK's application context, which needs AdServices.start to
     * have run.
     */
    val context: Context
        get() = manager?.context ?: AdServices.appContext

    fun initManager(source: WaterfallSource, cpm: Double, info: MediationInfo) {
        manager = source
        this.cpm = cpm
        networkInfo = info
        // A known price gives accuracy 1 and no price gives 2, and a bidding unit's attachAd later
        // sets it to 0.
        priceAccuracy = if (cpm > 0) 1 else 2
    }

    /**
     * Tries the tracker's current unfinished activity first, then the manager's context when it is
     * an activity, and throws when neither exists.
     */
    fun findActivity(): Activity = AdServices.activityTracker().currentActivity()
        ?: context as? Activity
        ?: throw ActivityNotFoundException("No activity for " + networkInfo.identifier)

    abstract fun requestAd()

    /**
     * This default is for a format the adapter cannot show, and the content hears a failure at
     * once.
     */
    open fun showAd(activity: Activity) {
        onAdNotReadyToShow()
    }

    open fun isShowWithoutNetwork(): Boolean = false

    fun requestMainThread() {
        MainThread.dispatcher.post {
            // A throw on the main thread becomes a load failure with code 0, which gives status 30
            // and the default 30 s before a retry.
            try {
                onRequestMainThread()
            } catch (e: Throwable) {
                onAdFailedToLoad(e.toString(), 0)
            }
        }
    }

    open fun onRequestMainThread() {}

    fun destroyMainThread(target: Any?) {
        if (target != null) MainThread.dispatcher.post { onDestroyMainThread(target) }
    }

    open fun onDestroyMainThread(target: Any) {}

    /** A cached ad answers a new request at once. */
    fun onRequestSuccess() {
        loadListener?.onAgentLoaded(this)
    }

    fun onAdLoaded() {
        // Status 3 makes isAdCached true, and the old error is cleared.
        statusCode = 3
        error = ""
        log("Loaded")
        val listener = loadListener
        // A banner already on screen that loads again was refreshed by its network.
        if (contentListener != null && listener is MediationListener) listener.onAdRefreshed(this)
        else listener?.onAgentLoaded(this)
    }

    fun onAdFailedToLoad(code: Int) = onAdFailedToLoad(null, code)

    fun onAdFailedToLoad(message: String?, code: Int) = onAdFailedToLoad(message, code, -1)

    fun onAdFailedToLoad(message: String?, code: Int, delay: Int) {
        // With no message the code's status text is used, and code 3 becomes status 33.
        onRequestFailed(message ?: AgentHelper.getStatusText(code), code, delay)
    }

    override fun onRequestFailed(message: String, code: Int, delay: Int) {
        // The base sets the status and the retry time first, so the listener sees the failure
        // already recorded.
        super.onRequestFailed(message, code, delay)
        log("Load failed: $message")
        loadListener?.onAgentFailed(this)
    }

    /** A load that did not answer in time is reported as expired. */
    override fun onRequestTimeout() {
        // The base leaves status 40 and a 30 s penalty, and the listener is told the load expired,
        // not that it failed.
        super.onRequestTimeout()
        loadListener?.onAgentExpired(this)
    }

    fun onAdShown() {
        // Show events are dropped while no content is attached.
        contentListener?.trackShown(this)
    }

    fun onAdClicked() {
        contentListener?.recordClick(this)
    }

    fun onAdCompleted() {
        contentListener?.trackCompleted()
    }

    fun onAdClosed() {
        contentListener?.onAgentDestroyed(this)
    }

    fun onAdRevenuePaid() {
        contentListener?.trackAgentImpression(this)
    }

    fun onAdFailedToShow(error: Throwable) {
        contentListener?.onFailed(this, error)
    }

    fun onAdNotReadyToShow() {
        onAdFailedToShow(IllegalStateException("Ad not ready to show"))
    }

    fun log(message: String, debug: Boolean = false) {
        // Debug-only messages are skipped unless debug is on, and the prefix reads null when there
        // is no manager.
        if (debug && !AdServices.isDebugEnabled()) return
        Log.println(Log.DEBUG, LOG_TAG, "${manager?.tag} [${networkInfo.identifier}] $message")
    }

    fun warning(message: String) {
        Log.println(Log.WARN, LOG_TAG, "${manager?.tag} [${networkInfo.identifier}] $message")
    }

    companion object {
        const val LOG_TAG = "Mediation"
    }
}
