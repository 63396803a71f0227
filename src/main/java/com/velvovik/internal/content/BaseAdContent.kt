/*
 * Shared base for ad content. It tracks, once per ad, whether the ad was shown, had an impression,
 * completed and was clicked, using the bits in flags. trackShown, trackAgentImpression and
 * trackRevenue all lead to recordImpression, which sets the impression bit so that later calls
 * skip recording. Listener callbacks are posted through CallbackRunnable with a numeric code.
 * Analytics events go to the service event queue through reportEvent.
 */
package com.velvovik.internal.content

import adsapi.AdCallbacks
import adsapi.AdListener
import com.velvovik.internal.mediation.ContentController
import com.velvovik.internal.services.AdServices
import com.velvovik.mediation.Agent

abstract class BaseAdContent(
    controller: ContentController,
    private var listener: AdListener?
) {

    fun getListener(): AdListener? {
        return listener
    }

    fun setListener(c: AdListener?) {
        listener = c
    }

    private val controller: ContentController = controller

    fun getController(): ContentController {
        return controller
    }

    /**
     * Bitmask of the FLAG_EVENT_ values. Bits are only ever set, except by resetImpressionFlag and
     * onFailed.
     */
    private var flags = 0

    companion object {
        private const val FLAG_EVENT_SHOWN = 1
        private const val FLAG_EVENT_IMPRESSION = 2
        private const val FLAG_EVENT_COMPLETE = 4
        private const val FLAG_EVENT_CLICK = 8
    }

    /**
     * Nothing is reported when services are disabled, the agent has no network name, or the
     * controller has no zone.
     */
    protected fun reportEvent(action: String, agent: Agent) {
        if (AdServices.isDisabled() || agent.network.isEmpty()) {
            return
        }
        val zone = controller.getZone() ?: return
        AdServices.eventQueue().report(agent, action, zone.getId())
    }

    /**
     * Sets the bit that isCompleted() reads. Does nothing if it is already set.
     */
    open fun trackCompleted() {
        if (isCompleted()) {
            return
        }
        flags = flags or FLAG_EVENT_COMPLETE
    }

    /**
     * The listener callback is posted on every click, but the Click event is reported only for the
     * first one.
     */
    fun recordClick(agent: Agent) {
        agent.log("Click")
        CallbackRunnable(listener).post(0, Unit)

        if (flags and FLAG_EVENT_CLICK == FLAG_EVENT_CLICK) {
            return
        }
        flags = flags or FLAG_EVENT_CLICK
        reportEvent("Click", agent)
    }

    fun trackShown(agent: Agent) {
        if (isShown()) {
            return
        }
        flags = flags or FLAG_EVENT_SHOWN

        val data = AdImpressionData(agent)
        val creativeId = data.creativeIdentifier
        if (creativeId != null) {
            agent.log("Shown creative: $creativeId")
        } else {
            agent.log("Shown")
        }

        val callback = CallbackRunnable(listener)

        // Impression is recorded here unless payments are awaited or it was already recorded
        val awaitPayExternal = agent.waitForPayments ||
                flags and FLAG_EVENT_IMPRESSION == FLAG_EVENT_IMPRESSION
        if (awaitPayExternal) {
            callback.post(5, data)
        } else {
            recordImpression(agent, data)
            callback.post(7, data)
        }
    }

    fun trackAgentImpression(agent: Agent) {
        if (flags and FLAG_EVENT_IMPRESSION == FLAG_EVENT_IMPRESSION) {
            return
        }
        val data = AdImpressionData(agent)
        recordImpression(agent, data)
        val callback = listener
        // The impression callback is posted only when the listener also implements AdCallbacks.
        if (callback is AdCallbacks) {
            CallbackRunnable(callback).post(6, data)
        }
    }

    fun trackRevenue(agent: Agent, revenue: Double, precision: Int) {
        if (flags and FLAG_EVENT_IMPRESSION == FLAG_EVENT_IMPRESSION) {
            return
        }
        // Example: a cpm of 2.0 gives 0.002 per ad, and a reported revenue of 0.0015 is 0.0005
        // lower, which exceeds 0.0004, so a drop is logged. Zero or negative revenue is recorded
        // as 0.0 with precision 2.
        val data = if (revenue > 0) {
            val revPerAd = agent.cpm / 1000.0
            if (revPerAd - revenue > revPerAd / 5) {
                agent.log("Revenue fell more than 10%")
            }
            AdImpressionData(agent, revenue, precision)
        } else {
            AdImpressionData(agent, 0.0, 2)
        }
        recordImpression(agent, data)
        val callback = listener
        if (callback is AdCallbacks) {
            CallbackRunnable(callback).post(6, data)
        }
    }

    private fun recordImpression(agent: Agent, data: AdImpressionData) {
        flags = flags or FLAG_EVENT_IMPRESSION
        val formattedRevenue = AdServices.formatForPrice.format(data.revenue)
        agent.log("Impression: $formattedRevenue")
        AdServices.recordImpressionStats(data, controller.adType.name)
    }

    fun isCompleted(): Boolean {
        return flags and FLAG_EVENT_COMPLETE == FLAG_EVENT_COMPLETE
    }

    fun isShown(): Boolean {
        return flags and FLAG_EVENT_SHOWN == FLAG_EVENT_SHOWN
    }

    /**
     * Clears only the impression bit, so the next impression can be recorded again. The shown,
     * complete and click bits stay as they are.
     */
    fun resetImpressionFlag() {
        flags = flags and FLAG_EVENT_IMPRESSION.inv()
    }

    open fun onAgentDestroyed(agent: Agent) {}

    open fun onFailed(agent: Agent, error: Throwable) {
        // Overwrites every bit. Shown and impression become set, so later show and impression
        // tracking returns early, while complete and click are cleared.
        flags = FLAG_EVENT_SHOWN or FLAG_EVENT_IMPRESSION
    }
}
