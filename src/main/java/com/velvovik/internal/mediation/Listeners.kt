package com.velvovik.internal.mediation

import adsapi.AdSize
import adsapi.AdType
import android.content.Context
import ads.BidConfig
import ads.BiddingType
import com.velvovik.mediation.AdContent
import com.velvovik.mediation.Agent
import com.velvovik.mediation.BidResult
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationUnit
import com.velvovik.sdk.MediationManager

/** Hears how an agent's load ends. */
interface AgentListener {
    fun onAgentLoaded(agent: MediationAgent) {}
    fun onAgentFailed(agent: MediationAgent) {}
    fun onAgentExpired(agent: MediationAgent) {}
}

/** A bidding session hears its winner's content. */
interface BiddingListener : AgentListener {
    fun onAdLoaded(agent: AdContent)
    fun onAdFailedToLoad(agent: AdContent)

    /**
     * A session treats expiry the same as failure.
     */
    override fun onAgentLoaded(agent: MediationAgent) = onAdLoaded(agent)
    override fun onAgentFailed(agent: MediationAgent) = onAdFailedToLoad(agent)
    override fun onAgentExpired(agent: MediationAgent) = onAdFailedToLoad(agent)
}

/** A banner on screen hears its agent end or be refreshed by its network. */
interface MediationListener : AgentListener {
    fun onAdEnded(agent: Agent)
    fun onAdRefreshed(agent: Agent)

    /**
     * Failure and expiry both end a banner on screen; a load needs no action by default.
     */
    override fun onAgentFailed(agent: MediationAgent) = onAdEnded(agent)
    override fun onAgentExpired(agent: MediationAgent) = onAdEnded(agent)
}

/** What a bidding unit and its request need from their session. */
interface BiddingHost {
    /**
     * Null when the session has no context.
     */
    val context: Context?
    fun getAdType(): BiddingType
    fun getConfig(): BidConfig
    fun title(): String
    fun onUnitStatusChanged(unit: BidResult)
}

/** What an agent needs from the waterfall that hosts it. */
interface WaterfallSource {
    val type: AdType
    val bannerSize: AdSize?
    val tag: String
    val context: Context
    fun finishUnit(unit: MediationUnit)
    fun removeAgent(agent: MediationAgent)
}

/** What shown content needs from its controller. */
interface ContentController {
    val adUnitId: String
    val adType: AdType
    fun getZone(): MediationManager?
    fun onAgentError(unit: MediationUnit, e: Throwable)
}
