/*
 * Times one agent's load at a time. schedule replaces any earlier agent, resets this agent's
 * status and error, arms a timeout of AdServices.loadTimeout ms on the main scheduler, and then
 * calls requestAd.
 */
package com.velvovik.internal.mediation

import com.velvovik.internal.services.AdServices
import com.velvovik.mediation.MediationAgent
import com.velvovik.sdk.base.MainScheduler
import com.velvovik.sdk.base.ScheduledTask

/** Starts one agent's request and times it out after the SDK's load timeout. */
internal class AgentTimer {
    private var agent: MediationAgent? = null
    private var task: ScheduledTask? = null

    fun schedule(agent: MediationAgent) {
        // Cancelling first means the previous agent's timeout can no longer fire.
        cancel()
        this.agent = agent
        agent.statusCode = 2
        agent.error = ""
        task = MainScheduler.schedule(AdServices.loadTimeout.toLong()) {
            task = null
            // The timeout acts only if this agent is still the one being timed; after cancel or a
            // newer schedule, it does nothing.
            if (this.agent === agent) agent.onRequestTimeout()
        }
        agent.requestAd()
    }

    fun isTimed(agent: MediationAgent): Boolean = this.agent === agent

    fun cancel() {
        task?.cancel()
        task = null
        agent = null
    }
}
