/*
 * Connects Vungle to the mediation layer: initialisation, waterfall agents for each format, and
 * bidders. Every waterfall agent is built with null markup. A bidder gets the format it was asked
 * for, a placement chosen by that format and size, and three ids from the settings.
 */
package com.velvovik.adapters.vungle

import adsapi.AdSize
import com.velvovik.internal.services.AdServices
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.NetworkAdapter
import com.velvovik.mediation.bidding.BiddingUnit
import com.vungle.ads.InitializationListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError

/**
 * Vungle: initialised with the settings' AppID; its ads load from bid markup, so the waterfall
 * agents have none and the bidders carry the PublisherID and EndPointID.
 */
internal class VungleAdapter : NetworkAdapter("Vungle"), InitializationListener {

    override fun initSdk() {
        VungleAds.init(AdServices.appContext, settings.optString("AppID"), this)
    }

    override fun onSuccess() = onInitialized(null)

    override fun onError(vungleError: VungleError) = onInitialized(vungleError.errorMessage)

    override fun initInterstitial(info: MediationInfo): MediationAgent =
        VungleInterstitialAdapter(placementId(info, 2), null)

    override fun initRewarded(info: MediationInfo): MediationAgent =
        VungleRewardedAdapter(placementId(info, 4), null)

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent =
        VungleBannerAdapter(placementId(info, 1, size), null).also { it.sizeId = sizeIdOf(size) }

    /**
     * Missing settings keys reach the bidder as empty strings, because org.json optString returns
     * "" for them.
     */
    override fun initBidding(format: Int, info: MediationInfo, size: AdSize?): BiddingUnit = VungleBidder(
        format, info, placementId(info, format, size), settings.optString("AppID"),
        settings.optString("PublisherID"), settings.optString("EndPointID")
    )
}
