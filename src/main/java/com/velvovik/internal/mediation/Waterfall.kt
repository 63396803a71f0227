/*
 * Runs an ad waterfall over an array of mediation units, walking them from nextIndex, creating
 * network agents lazily and letting only one agent per network request at a time. startRequest
 * opens a pass or continues one, and both paths schedule run through the Scheduler. run skips
 * units below the current priority level, stops at the floor price, waits for adapter
 * initialization and returns while an agent loads. From there the agent callbacks move things
 * along: a load reports a win, a failure ends the pass, and expiry of the timed agent resumes run.
 * When a pass ends, finishRequest starts a new pass at a lower priority until priority reaches
 * zero, then reports failure. Agents replace plain units in the units array in place.
 */
package com.velvovik.internal.mediation

import adsapi.AdSize
import adsapi.AdType
import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import com.velvovik.internal.bidding.BiddingLog
import com.velvovik.internal.safeDestroy
import com.velvovik.internal.services.AdServices
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInitListener
import com.velvovik.mediation.MediationUnit
import com.velvovik.mediation.NetworkAdapter
import com.velvovik.sdk.base.Scheduler
import errors.UnsupportedFormatException

internal class Waterfall(
    override val type: AdType,
    private val units: Array<MediationUnit>,
    private var priority: Int,
    private val controller: MediationController
) : Runnable, MediationInitListener, AgentListener, WaterfallSource {

    /**
     * Keyed by network name, this holds the agent currently requesting for that network, so a
     * second agent of the same network is refused in run.
     */
    private val agents = HashMap<String, MediationAgent>()
    /**
     * A value equal to units.size means no pass is running, which is exactly what isCompleted
     * tests.
     */
    private var nextIndex = units.size
    private val timer = AgentTimer()

    override val bannerSize: AdSize?
        get() = controller.bannerSize

    override val tag: String
        get() = controller.adUnitId + " Waterfall"

    override val context: Context
        get() = controller.appContext

    /**
     * The map entry is removed only when it still points at this agent. While a pass is running,
     * that pass is ended and finishRequest may start a lower-priority pass. If no pass is running,
     * only completion is reported.
     */
    override fun onAgentFailed(agent: MediationAgent) {
        if (agents.isNotEmpty()
            && agents[agent.networkInfo.network] == agent
        ) agents.remove(agent.networkInfo.network)
        if (timer.isTimed(agent)) timer.cancel()
        controller.reportPrice(agent.cpm)
        if (nextIndex < units.size) {
            nextIndex = units.size
            finishRequest(controller)
        } else {
            controller.notifyCompleted()
        }
    }

    /**
     * Setting nextIndex to the end stops later units from being requested after a load.
     */
    override fun onAgentLoaded(agent: MediationAgent) {
        removeAgent(agent)
        if (timer.isTimed(agent)) timer.cancel()
        nextIndex = units.size
        onWon(agent, null)
    }

    override fun removeAgent(agent: MediationAgent) {
        agents.remove(agent.networkInfo.network, agent)
    }

    /**
     * When run started the timer it returned without advancing nextIndex, so calling run here
     * resumes at that same unit.
     */
    override fun onAgentExpired(agent: MediationAgent) {
        if (agents.isNotEmpty()) {
            val network = agent.networkInfo.network
            if (agents[network] == agent) agents.remove(network)
        }
        if (timer.isTimed(agent)) {
            timer.cancel()
            run()
        }
    }

    /**
     * For banners only, a new agent from the same adapter is created at the presented agent's
     * index, so the presented agent no longer sits in units.
     */
    fun present(agent: MediationAgent) {
        if (AdServices.isDebugEnabled()) Log.println(
            Log.VERBOSE, "CAS.AI",
            "$tag [${agent.networkInfo.identifier}] Prepare to present"
        )
        if (type != AdType.Banner) return
        val index = units.indexOf(agent)
        if (index < 0) {
            Log.println(
                Log.WARN, "CAS.AI",
                "$tag [${agent.networkInfo.identifier}] Try Free detached agent from waterfall"
            )
            return
        }
        createAgent(index, AdServices.adapterManager.getAdapter(agent.networkInfo.network))
        finishUnit(units[index])
    }

    /**
     * Example: priority 2 fails a pass, then passes run at 1 and at 0, and the next finish reports
     * failure. Before each retry, completion is reported if some agent already holds a cached ad.
     */
    private fun finishRequest(controller: MediationController) {
        if (AdServices.isDebugEnabled() && units.isNotEmpty()) {
            // One status character per unit
            Log.println(Log.VERBOSE, "CAS.AI", tag + ": " + units.map {
                when (it.statusCode) {
                    0 -> '*'
                    1, 51 -> '_'
                    2 -> '~'
                    3 -> '+'
                    30, 32, 33, 36, 52 -> '-'
                    40 -> 'T'
                    71, 72, 73 -> '>'
                    else -> '?'
                }
            }.joinToString(""))
        }
        if (priority > 0) {
            priority--
            if (getCachedUnit() != null) controller.notifyCompleted()
            startRequest(controller)
        } else controller.notifyFailed()
    }

    fun onWon(winner: MediationUnit, loser: MediationUnit?) {
        if (AdServices.isDebugEnabled()) {
            Log.println(
                Log.DEBUG, "CAS.AI",
                "$tag [${winner.networkInfo.identifier}] Won with ${AdServices.formatForPrice.format(winner.cpm)}"
            )
        }
        controller.notifyCompleted()
    }

    /**
     * If creation succeeds, the new agent replaces the unit at index. In every case the settings
     * cache is cleared and whatever now sits at index is passed to finishUnit.
     */
    private fun createAgent(index: Int, adapter: NetworkAdapter?) {
        val unit = units[index]
        if (adapter == null) {
            Log.println(
                Log.WARN, "CAS.AI",
                "$tag [${unit.networkInfo.identifier}] Try create agent with lost adapter"
            )
            return
        }
        try {
            val agent = when (type.format) {
                // A null bannerSize throws here and is caught by the Throwable branch, which sets
                // statusCode 51.
                1 -> adapter.initBanner(unit.networkInfo, controller.bannerSize!!)
                2 -> adapter.initInterstitial(unit.networkInfo)
                4 -> adapter.initRewarded(unit.networkInfo)
                else -> throw UnsupportedFormatException()
            }
            agent.initManager(this, unit.cpm, unit.networkInfo)
            units[index] = agent
            if (AdServices.isDebugEnabled()) Log.println(
                Log.VERBOSE, "CAS.AI", "$tag [${unit.networkInfo.identifier}] Agent created"
            )
        } catch (unsupported: UnsupportedFormatException) {
            if (AdServices.isDebugEnabled()) Log.println(
                Log.DEBUG, "CAS.AI",
                "$tag [${unit.networkInfo.identifier}] Create for not supported format"
            )
            unit.error = "Format not supported"
            unit.statusCode = 51
        } catch (e: ActivityNotFoundException) {
            if (AdServices.isDebugEnabled()) Log.println(
                Log.DEBUG, "CAS.AI",
                "$tag [${unit.networkInfo.identifier}] Init Agent delayed: $e"
            )
            unit.error = "Wait of Activity"
            // Status 1 keeps the unit eligible, because run calls createAgent again for units with
            // statusCode 1.
            unit.statusCode = 1
        } catch (e: Throwable) {
            unit.error = e.localizedMessage.orEmpty()
            Log.println(
                Log.WARN, "CAS.AI",
                "$tag [${unit.networkInfo.identifier}] Create failed: " + unit.error
            )
            unit.statusCode = 51
        }
        unit.networkInfo.clearSettings()
        finishUnit(units[index])
    }

    /**
     * If no pass is running, a new pass starts from index 0. Otherwise the ready agent's price is
     * reported and run continues from the current nextIndex.
     */
    fun startRequest(controller: MediationController) {
        if (isCompleted()) {
            nextIndex = 0
            if (AdServices.isDebugEnabled()) {
                Log.println(Log.VERBOSE, "CAS.AI", tag + ": " + "Begin request with priority " + priority)
            }
        } else getReadyAgent()?.let { controller.reportPrice(it.cpm) }
        Scheduler.schedule(this)
    }

    override fun finishUnit(unit: MediationUnit) {
        controller.setUnitStatus(unit, 2)
    }

    /**
     * Each agent's manager, set by initManager, is cleared before the agent is destroyed. Setting
     * nextIndex to the end marks the pass as finished.
     */
    fun reset() {
        timer.cancel()
        for (unit in units) {
            if (unit is MediationAgent) {
                unit.manager = null
                unit.safeDestroy()
            }
        }
        nextIndex = units.size
    }

    /**
     * Returns the first cached agent in array order. When offline, only agents that allow showing
     * without a network qualify.
     */
    fun getReadyAgent(): MediationAgent? {
        val hasNetwork = AdServices.connectivity().isOnline()
        for (unit in units) {
            if (unit is MediationAgent && unit.isAdCached()) {
                if (hasNetwork || unit.isShowWithoutNetwork()) {
                    return unit
                }
                if (AdServices.isDebugEnabled()) Log.println(
                    Log.DEBUG, "CAS.AI",
                    "$tag [${unit.networkInfo.identifier}] Ready but show are not allowed without network connection"
                )
            }
        }
        return null
    }

    /**
     * Unlike getReadyAgent, this ignores connectivity.
     */
    fun getCachedUnit(): MediationUnit? {
        for (unit in units) {
            if (unit is MediationAgent && unit.isAdCached()) {
                return unit
            }
        }
        return null
    }

    fun getUnits(): Array<MediationUnit> {
        return units
    }

    override fun onMediationInitialized(
        wrapper: NetworkAdapter
    ) {
        run()
    }

    fun isCompleted(): Boolean {
        return nextIndex >= units.size
    }

    override fun run() {
        // A postponed request leaves nextIndex unchanged, so a later run resumes at the same unit.
        if (AdServices.isRequestPostponed(this)) {
            if (AdServices.isDebugEnabled()) BiddingLog.log(tag, ": Request was postponed", Log.VERBOSE, "CAS.AI")
            return
        }
        var adapter: NetworkAdapter?
        var item: MediationUnit
        while (nextIndex < units.size) {
            item = units[nextIndex]
            // Example: with priority 1, a unit at level 0 is skipped.
            if (item.networkInfo.priority < priority) {
                nextIndex++
                continue
            }
            val floor = controller.floorPrice
            // The first unit below the floor ends the whole pass, so units after it are not tried
            // either.
            if (floor > 0.0 && item.cpm < floor) {
                // Skip with low price
                if (AdServices.isDebugEnabled()) Log.println(
                    Log.DEBUG, "CAS.AI",
                    "$tag [${item.networkInfo.identifier}] Skipped with floor $floor"
                )
                nextIndex = units.size
                break
            }
            adapter = AdServices.adapterManager.getAdapter(item.networkInfo.network)
            // Status is reported only when a unit gains its first error, so later passes over the
            // same failing unit do not report it again.
            val errorEmpty = item.error.isEmpty()
            when {
                adapter == null -> {
                    item.error = "Adapter not found"
                    item.statusCode = 52
                    if (errorEmpty) controller.setUnitStatus(item, 2)
                }
                // An adapter that has an error message is skipped. Otherwise initialization starts
                // with this waterfall as listener, and onMediationInitialized calls run again at
                // the same index.
                !adapter.isInitialized() -> {
                    val error = adapter.errorMessage
                    if (error != null) {
                        item.error = error
                        if (errorEmpty) controller.setUnitStatus(item, 2)
                    } else {
                        item.error = "Initializing"
                        adapter.initialize(this)
                        if (errorEmpty) controller.setUnitStatus(item, 2)
                        return
                    }
                }
                else -> {
                    if (item.statusCode == 1) {
                        createAgent(nextIndex, adapter)
                    }
                    // If agent creation failed, the slot still holds a plain unit, the cast yields
                    // null and the loop advances.
                    val agent = units[nextIndex] as? MediationAgent
                    if (agent != null) {
                        // This returns without advancing, so a later run revisits this index.
                        if (agent.statusCode == 2) return
                        if (agent.isRequestAllowed()) {
                            try {
                                if (agent.contentListener == null) {
                                    agent.loadListener = this
                                    // A cached ad is reported as a success right away, without
                                    // starting a new load.
                                    if (agent.isAdCached()) {
                                        agent.onRequestSuccess()
                                        return
                                    }
                                    val currentAgent = agents[agent.networkInfo.network]
                                    if (currentAgent != null && currentAgent != agent) {
                                        agent.error = "Another is already processed"
                                    } else {
                                        // Start request
                                        if (AdServices.isDebugEnabled()) {
                                            Log.println(
                                                Log.VERBOSE, "CAS.AI",
                                                "$tag [${agent.networkInfo.identifier}] Begin request"
                                            )
                                        }
                                        // The pass now waits on the agent's callbacks and the
                                        // timer instead of advancing.
                                        agents[agent.networkInfo.network] = agent
                                        timer.schedule(agent)
                                        return
                                    }
                                } else {
                                    agent.error = "Agent still visible"
                                }
                            } catch (e: ActivityNotFoundException) {
                                agent.onRequestFailed("Required Activity context", 0, 5000)
                            } catch (e: Throwable) {
                                agent.onRequestFailed(e.toString(), 0, 360000)
                            } finally {
                                // Because this sits in finally, it also runs on the returns inside
                                // the try block.
                                controller.setUnitStatus(agent, 2)
                            }
                        }
                    }
                }
            }
            nextIndex++
        }
        // Reached when the loop runs past the last unit or hits the floor price.
        finishRequest(controller)
    }
}
