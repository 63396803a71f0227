/*
 * Stands for a bid from another mediation layer. It never reports a cached ad, it throws
 * MissingImplementationError when asked for ad content, and its bid request only logs the
 * placement id.
 */
package com.velvovik.internal.bidding

import com.velvovik.internal.mediation.NetworkInfo
import com.velvovik.mediation.AdContent
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingUnit
import errors.MissingImplementationError

internal class NetworkBiddingUnit(format: Int, data: NetworkInfo, mediation: String)
    : BiddingUnit(format, data, mediation) {

    /**
     * Three known placement ids map to readable names; any other id is shown as it is.
     */
    private val displayName = when (placementId) {
        "is" -> "IronSource"
        "max" -> "AppLovin"
        "admob" -> "AdMob"
        else -> placementId
    }

    fun getDisplayName(): String {
        return displayName
    }

    override fun isAdCached(): Boolean {
        return false
    }

    override fun createAdContent(): AdContent {
        throw MissingImplementationError()
    }

    override fun requestBid(request: BidRequest) {
        log("Cross mediation: $placementId")
    }
}
