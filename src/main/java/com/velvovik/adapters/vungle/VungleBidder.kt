/*
 * Builds a JSON bid request for Vungle's RTB endpoint and, after a bid, creates the agent that
 * renders the returned markup. requestBid runs its checks in a fixed order: endpoint and publisher
 * configuration, connectivity, SDK initialization, placement compatibility, then bid token. Any
 * failed check returns early. After that, the body is assembled through the request's builder
 * helpers and posted to a URL built from endPointId. createAdContent picks an interstitial,
 * banner, native or rewarded adapter from adType and the native format bit.
 */
package com.velvovik.adapters.vungle

import adsapi.AdSize
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.NetworkState
import com.vungle.ads.VungleAds
import com.vungle.ads.internal.ConfigManager

internal class VungleBidder(
    format: Int,
    data: MediationInfo,
    placementId: String,
    private val appId: String,
    private val publisherId: String,
    private val endPointId: String
) : BiddingUnit(format, data, placementId) {

    /**
     * A bitwise test: format 9 gives 9 and 8 = 8, so it is native, while format 1 gives 0 and is
     * not.
     */
    private val isNativeFormat = (format and 8) == 8

    override fun createAdContent(): MediationAgent {
        // Requires markup from the bid; a null markup makes the !! operator throw.
        val adMarkup = adMarkup()!!
        return when (adType()) {
            2 -> VungleInterstitialAdapter(placementId, adMarkup)
            1 -> {
                if (isNativeFormat) {
                    VungleNativeAdapter(placementId, adMarkup)
                } else {
                    VungleBannerAdapter(placementId, adMarkup)
                }
            }
            4 -> VungleRewardedAdapter(placementId, adMarkup)
            else -> TODO()
        }
    }

    override fun requestBid(request: BidRequest) {
        // Configuration problems fail with code 6 and no connection fails with 2. An uninitialized
        // SDK is reported as not ready rather than as a failure.
        if (endPointId.isEmpty()) {
            onRequestFailed("Endpoint is not configured properly", 6, -1)
            return
        }

        if (publisherId.isEmpty()) {
            onRequestFailed("PublisherId is not configured properly", 6, -1)
            return
        }
        if (!NetworkState.isOnline()) {
            onRequestFailed("Not connection", 2, -1)
            return
        }

        if (!VungleAds.isInitialized()) {
            onRequestNotReady("Not initialized")
            return
        }
        // When ConfigManager has no entry for this placement, the format and header-bidding checks
        // are skipped and the request continues.
        val placement = ConfigManager.getPlacement(placementId)
        if (placement != null) {
            // True when the placement kind does not fit the request. A banner request with a
            // MEDIUM_RECTANGLE size needs an MREC placement, other banner sizes need a non-MREC
            // banner placement, and unknown types always count as unsafe.
            val unsafePlacement = when (adType()) {
                1 -> {
                    if (isNativeFormat) !placement.isNative()
                    else {
                        if (request.adSize() == AdSize.MEDIUM_RECTANGLE) !placement.isMREC()
                        else !placement.isBannerNonMREC()
                    }
                }
                2 -> !placement.isInterstitial()
                4 -> !placement.isRewardedVideo()
                else -> true
            }
            if (unsafePlacement){
                onRequestFailed("Invalid placement format", 6, -1)
                return
            }
            if (!placement.headerBidding) {
                onRequestFailed("Placement is not bidding", 6, -1)
                return
            }
        }

        val biddingToken = VungleAds.getBiddingToken(request.getContext())
        // Tokens shorter than 10 characters are treated as empty, so a 9-character token is
        // rejected with code 2.
        if (biddingToken.isNullOrEmpty() || biddingToken.length < 10) {
            onRequestFailed("Bid token is empty", 2, -1)
            return
        }

        val builder = request.beginBody(1)
        // The impression opened here gets an ext object carrying the bid token under the vungle
        // key.
        request.writeImpression(placementId, "Vungle", VungleAds.getSdkVersion(), builder)
        // "ext": {"vungle": { "bid_token": "<token>" }}
        builder.key("ext").`object`()
            .key("vungle").`object`()
            .key("bid_token").value(biddingToken)
            .endObject().endObject()

        // Native requests, whether from the format bit or adType 8, get an empty native object
        // instead of banner or video fields.
        if (isNativeFormat || adType() == 8) {
            builder.key("native").`object`().endObject()
        } else if (adType() == 1) {
            // Banner impressions are marked non-interstitial; their size comes from writeSize,
            // followed by fixed banner attributes.
            val banner = builder.key("instl").value(0L)
                .key("banner").`object`()
            request.writeSize(banner)
            banner.key("pos").value(7L)
                .key("topframe").value(1L)
                .key("ext").`object`()
                .key("placementtype").value("banner")
                .key("playableonly").value(false)
                .key("allowscustomclosebutton").value(false)
                .endObject()
                .key("btype").array().value(4L).endArray()
                .key("battr").array().value(1L).value(2L).endArray()
                .endObject()
        } else {
            // Every remaining ad type is described as a video impression sized by writeSize.
            val video = builder.key("video").`object`()
            request.writeSize(video)
            video.key("mimes").array()
                .value("video/mp4")
                .endArray()
                .key("protocols").array()
                .value(2L)
                .value(5L)
                .endArray()
                .key("skip").value(1L)
                .key("skipmin").value(6L)
                .key("skipafter").value(5L)
                .key("minduration").value(0L)
                .key("maxduration").value(60L)
                .key("linearity").value(1L)
                .key("minbitrate").value(250L)
                .key("maxbitrate").value(9999L)
                .key("boxingallowed").value(1L)
                .key("playbackmethod").array()
                .value(1L).value(2L).value(3L).value(4L)
                .endArray()
                .key("delivery").array()
                .value(2L)
                .endArray()
                .key("pos").value(7L)
                .endObject()
        }

        request.writeExtras(builder)
        // The values returned by writeApp and writeDevice are each closed with endObject. The last
        // endObject on builder produces the data that is sent.
        request.writeApp(appId, publisherId, builder).endObject()

        request.writeDevice(builder).endObject()

        val data = builder.endObject()

        // endPointId was checked as non-empty at the start, so the path segment is never blank
        // here.
        val url = "https://rtb.ads.vungle.com/bid/t/$endPointId"
        sendRequest(url, data.toString())
    }
}
