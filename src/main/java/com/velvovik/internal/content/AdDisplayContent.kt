/*
 * Presents one full-screen ad for a mediation controller and relays its lifecycle to a
 * ContentListener. show first picks an activity. It refuses while another display started under
 * ten seconds ago or while the app is paused. It then tries, in turn, a ready agent, a preload
 * integration agent, a rewarded redirect and a last-page ad, and otherwise reports a failure.
 * startShowing stores the instance in the shared currentInstance slot and makes it the agent's
 * content listener, so onFailed and onAgentDestroyed act only for the active display. reset clears
 * that shared state and drains queued events, and onAgentFinished disposes the agent and restarts
 * loading.
 */
package com.velvovik.internal.content

import adsapi.AdType
import adsapi.ContentListener
import adscore.SdkState
import android.app.Activity
import android.util.Log
import com.velvovik.internal.AgentHelper
import com.velvovik.internal.bidding.BiddingLog
import com.velvovik.internal.integration.IntegrationAgent
import com.velvovik.internal.integration.IntegrationContext
import com.velvovik.internal.lastpagead.LastPageAgent
import com.velvovik.internal.safeDestroy
import com.velvovik.internal.mediation.MediationController
import com.velvovik.internal.mediation.NetworkInfo
import com.velvovik.internal.services.AdServices
import com.velvovik.mediation.MediationAgent
import com.velvovik.sdk.base.EventQueue
import com.velvovik.sdk.base.MainThread
import com.velvovik.sdk.base.ScheduledTask
import java.util.concurrent.atomic.AtomicLong

internal class AdDisplayContent(
    private val controller: MediationController,
    private val listener: ContentListener?
) : BaseAdContent(controller, listener) {

    /**
     * These are shared across all instances, so only one display is current at a time, and reset
     * clears both currentInstance and pendingTask.
     */
    companion object {
        const val NO_STATUS = 0

        @JvmStatic
        var pendingTask: ScheduledTask? = null

        var currentInstance: AdDisplayContent? = null
            private set

        /**
         * Holds wall-clock millis of the last interstitial dismissal and is written only in
         * onAgentDestroyed.
         */
        @JvmStatic
        val lastShownTime = AtomicLong(0)

        /**
         * Any throw from showAd, Errors included, goes to the agent's onAdFailedToShow instead of
         * escaping the dispatcher.
         */
        @JvmStatic
        private fun showAdSafely(agent: MediationAgent, activity: Activity) {
            try {
                agent.showAd(activity)
            } catch (e: Throwable) {
                agent.onAdFailedToShow(e)
            }
        }

    }

    private val pendingEvents = EventQueue<Any>()
    var currentAgent: MediationAgent? = null
    /**
     * Set at the start of show; the concurrency check there reads the current instance's value,
     * which is the earlier display's start.
     */
    private var startTime: Long = 0
    /**
     * Passed to the dispatcher when showing, and carried by setRequestId to every retry or
     * redirect display.
     */
    private var adRequestId: Int = 0

    /**
     * currentInstance is set before the post, so a show call arriving meanwhile is rejected.
     * statusCode is cleared and this becomes the agent's listener, so its failure and destroy
     * callbacks arrive here.
     */
    private fun startShowing(agent: MediationAgent, activity: Activity) {
        currentInstance = this
        currentAgent = agent
        reportEvent("TryShow", agent)
        agent.log("Try show", debug = true)
        agent.statusCode = NO_STATUS
        agent.contentListener = this
        MainThread.dispatcher.postDelayed(adRequestId) {
            showAdSafely(agent, activity)
        }
    }

    /**
     * agent is null when nothing was shown. Loading restarts unless SdkState reports phase 5.
     */
    fun onAgentFinished(agent: MediationAgent?) {
        if (agent != null) {
            agent.safeDestroy()
            agent.manager?.removeAgent(agent)
        }

        if (SdkState.instance.phase() != 5) {
            controller.run {
                clearActive()
                startLoading()
            }
        }
    }

    fun reset() {
        currentInstance = null
        currentAgent = null
        pendingTask?.cancel()
        pendingTask = null

        // The queued chain is taken and the queue cleared before any event runs, then each event
        // is run by walking next.
        pendingEvents.apply {
            var event = takeAll()
            clear()
            while (event != null) {
                val next = event.next
                event.value.runEventSafely()
                event = next
            }
        }

        controller.resetSession()
    }

    /**
     * An event that is not a Runnable fails the cast. That and any throw from run are logged, so
     * one bad event doesn't stop the rest.
     */
    private fun Any.runEventSafely() {
        try {
            (this as Runnable).run()
        } catch (e: Throwable) {
            Log.e("CAS", "From event", e)
        }
    }

    /**
     * code becomes text through AgentHelper, and that text goes to onShowFailed as callback id 3.
     * The debug log is skipped for code 0, and stats are recorded only when errorMessage is
     * non-null.
     */
    fun notifyShowFailed(code: Int, errorMessage: String?) {
        val message = AgentHelper.getStatusText(code)

        if (code != 0 && AdServices.isDebugEnabled())
            Log.println(Log.DEBUG, "CAS.AI", controller.adUnitId + ": " + "Show Failed: $message")

        CallbackRunnable(listener).post(3, message)

        if (errorMessage != null)
            AdServices.stats().recordFailure(
                controller.adType.name,
                errorMessage
            )
    }

    override fun onFailed(agent: MediationAgent, error: Throwable) {
        super.onFailed(agent, error)
        // After the base handling, callbacks from a display that is no longer current are ignored.
        if (this !== currentInstance) return
        agent.warning("Show failed: $error")
        agent.setErrorDelay(error.message.toString(), timeout = 30, adRequestId = -1)
        reset()
        reportEvent("Fail:$error", agent)
        // Only Exceptions reach the controller; Errors still reset and finish the agent.
        if (error is Exception) {
            controller.onAgentError(agent, error)
        }
        onAgentFinished(agent)

        // A fresh display with the same request id retries at once. Passing null makes it take the
        // activity from the controller context or the activity tracker.
        val redirectShow = AdDisplayContent(controller, listener)
        redirectShow.setRequestId(adRequestId)
        redirectShow.show(null)
    }

    override fun onAgentDestroyed(agent: MediationAgent) {
        // Only the active display handles destruction; a stale one posts no Complete or Closed.
        if (this !== currentInstance) return

        AdServices.sessionTracker()?.onAdFinished()

        if (controller.adType == AdType.Interstitial) {
            lastShownTime.set(System.currentTimeMillis())
        }

        reset()

        // Complete is always sent for interstitials, and for other types only after the ad
        // completed. It is posted before Closed.
        if (isCompleted() || controller.adType == AdType.Interstitial) {
            agent.log("Completed")
            CallbackRunnable(listener).post(1)
        }

        agent.log("Closed")
        reportEvent("Closed", agent)

        CallbackRunnable(listener).post(2)
        onAgentFinished(agent)
    }

    fun setRequestId(requestId: Int) {
        this.adRequestId = requestId
    }

    fun show(activity: Activity?) {
        // Without a source, show returns with no callback posted.
        val source = controller.source ?: return

        val presentActivity: Activity
        if (activity != null) {
            presentActivity = activity
            controller.attachActivity(activity)
        } else {
            presentActivity = controller.context as? Activity
                ?: AdServices.activityTracker().currentActivity()
                        ?: run {
                            BiddingLog.log(
                                controller.adUnitId,
                                ": Activity to present ads are lost",
                                Log.ERROR,
                                "CAS.AI"
                            )
                            notifyShowFailed(0, "NoContext")
                            return
                        }
        }

        val current = System.currentTimeMillis()
        startTime = current

        // Example: a display that started at 100000 ms blocks a call at 105000 with code 2002. At
        // 111000 the check is 110000 >= 111000, which is false, so the old one is logged, reported
        // with code 0, and this call goes on.
        currentInstance?.apply {
            if (startTime + 10000 >= current) {
                this@AdDisplayContent.notifyShowFailed(
                    2002,
                    "Displayed:" + currentAgent?.network
                )
                return
            } else {
                Log.println(
                    Log.ERROR,
                    "CAS.AI",
                    this@AdDisplayContent.controller.adUnitId + ": " +
                            "Visible ads skipped after timeout: ${current - startTime}"
                )
                notifyShowFailed(0, null)
            }
        }
        if (AdServices.isPaused()) {
            notifyShowFailed(2003, "AppPaused")
            return
        }

        // The fallbacks run in this order, and each one that succeeds returns, so only one agent
        // is shown per call.
        val readyAgent = controller.takeReadyAgent()
        if (readyAgent != null) {
            startShowing(readyAgent, presentActivity)
            return
        }

        if (AdServices.isPreloadEnabled()) {
            val agent = IntegrationAgent(
                IntegrationContext(presentActivity, source),
                controller.waterfall,
                NetworkInfo("LastPage",
                    if (AdServices.connectivity().isOnline()) "WithNet" else "NoNet",
                    priority = 12))
            startShowing(agent, presentActivity)
            return
        }

        if (controller.adType == AdType.Rewarded && SdkState.instance.canRedirectRewarded()) {
            if (AdServices.isDebugEnabled()) {
                BiddingLog.log(
                    controller.adUnitId,
                    ": Ad not ready. But impression redirected to Interstitial Ad",
                    Log.DEBUG,
                    "CAS.AI"
                )
            }
            // Show the impression through the interstitial controller instead
            val redirectShow = AdDisplayContent(source.nextController(), listener)
            // The redirected display keeps this listener and request id and reuses the activity
            // already resolved.
            redirectShow.setRequestId(adRequestId)
            redirectShow.show(presentActivity)
            return
        }

        val waterfall = controller.waterfall
        val bidding = controller.bidding

        val lastPageAd = source.lastPageAd()
        if (lastPageAd != null) {
            val agent = LastPageAgent(lastPageAd, waterfall,
                NetworkInfo("LastPage",
                    if (AdServices.connectivity().isOnline()) "WithNet" else "NoNet",
                    priority = 12))
            startShowing(agent, presentActivity)
            return
        }

        // Nothing can be shown, so shared state is cleared before the failure reason is chosen.
        reset()

        // Code 6 means no units at all. When the waterfall is done and bidding can start, the code
        // is 2 if offline or 1001 if online. Otherwise it is 1001 while loading.
        if (waterfall.getUnits().isEmpty() && bidding.getUnits().isEmpty()) {
            notifyShowFailed(6, "NoConfig")
        } else if (waterfall.isCompleted() && bidding.canStart()) {
            if (!AdServices.connectivity().isOnline()) {
                notifyShowFailed(2, "NoNet")
            } else {
                notifyShowFailed(1001, "NoFill")
            }
        } else {
            notifyShowFailed(1001, "Loading")
        }

        // With a null agent, only the loading restart in onAgentFinished applies.
        onAgentFinished(null)
    }
}
