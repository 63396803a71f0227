package com.velvovik.mediation

import adsapi.AdSize
import org.json.JSONException
import org.json.JSONObject

/**
 * Both aliases name the same MediationAgent type.
 */
typealias Agent = MediationAgent
typealias AdContent = MediationAgent

/** A unit's place in the config: its network, label, priority and the network's settings. */
interface MediationInfo {
    val network: String
    val priority: Int
    val identifier: String

    fun clearSettings()

    /** The settings key of the placement id for the format bit, or null when none fits. */
    fun getUnitName(name: String, format: Int, size: AdSize?, allowMrec: Boolean, allowLead: Boolean): String?

    @Throws(JSONException::class)
    fun getSettings(): NetworkSettings
}

/** A network's settings, parsed from their JSON text. */
class NetworkSettings @Throws(JSONException::class) constructor(json: String) : JSONObject(json)

interface MediationInitListener {
    fun onMediationInitialized(wrapper: NetworkAdapter)
}

/** A unit's price, as a bid or an estimate. */
interface BidResult {
    /**
     * Waterfall units report 0.0 unless a subclass supplies a price.
     */
    val cpm: Double
    val network: String
    val networkInfo: MediationInfo
}
