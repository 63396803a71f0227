/*
 * Copies an impression, scaling revenue by the stats revenue multiplier and rounding it to six
 * decimals, and derives cpm back from that revenue.
 */
package com.velvovik.internal.content

import adsapi.AdImpression
import adsapi.AdType
import com.velvovik.internal.services.AdServices

internal class AdImpressionData(
    override val adType: AdType,
    network: String,
    override val identifier: String,
    override val creativeIdentifier: String?,
    override val priceAccuracy: Int,
    price: Double
) : AdImpression {

    /**
     * cpm is per thousand, so a cpm of 2.5 gives a price of 0.0025.
     */
    constructor(ad: AdImpression) : this(ad, ad.cpm / 1000.0, ad.priceAccuracy)

    constructor(ad: AdImpression, price: Double, accuracy: Int)
            : this(ad.adType, ad.network, ad.identifier, ad.creativeIdentifier, accuracy, price)

    /**
     * priceAccuracy 2 forces zero revenue. Otherwise, for example, 0.0025 × 1.0 stays 0.0025 and
     * cpm reads 2.5.
     */
    val revenue: Double = if (priceAccuracy == 2) {
        0.0
    } else {
        Math.rint(price * AdServices.stats().revenueMultiplier() * 1000000.0) / 1000000.0
    }
    override val network: String = if (network == "AdMob" && identifier.contains('/'))
        "DSPExchange" else network

    override val cpm: Double
        get() = revenue * 1000.0
}
