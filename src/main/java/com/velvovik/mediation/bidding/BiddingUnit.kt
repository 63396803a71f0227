package com.velvovik.mediation.bidding

import android.util.Log
import com.velvovik.internal.bidding.BiddingSession
import com.velvovik.internal.mediation.AgentListener
import com.velvovik.internal.safeDestroy
import com.velvovik.internal.services.AdServices
import com.velvovik.mediation.AdContent
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationUnit
import com.velvovik.sdk.base.MainScheduler
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * One bidder of an auction: sends its bid request, keeps the bid (price, markup, notice URL) and
 * the ad content made from it. As load listener it hears a winner's content that ends late.
 */
abstract class BiddingUnit(
    private val format: Int,
    info: MediationInfo,
    placementId: String
) : MediationUnit(placementId, info), AgentListener {

    /**
     * Holds the bid price, reset to 0.0 by disposeAd.
     */
    override var cpm = 0.0

    internal var manager: BiddingSession? = null

    var adContent: AdContent? = null
        private set

    private var markup: String? = null
    internal var noticeUrl: String? = null
    private var presentListener: Runnable? = null

    /** The ad type bits of the format, without the native bit unless it is all there is. */
    fun adType(): Int = if (format == 8) 8 else format and 8.inv()

    fun adMarkup(): String? = markup

    abstract fun createAdContent(): AdContent

    abstract fun requestBid(request: BidRequest)

    override fun onRequestFailed(message: String, code: Int, delay: Int) {
        super.onRequestFailed(message, code, delay)
        log("Bid failed: $message")
        // Every ending of a bid reports to the session: a bid, a failure, not ready or a timeout.
        manager?.onBidFinished(this)
    }

    /** The network is not ready to bid yet: no penalty. */
    fun onRequestNotReady(message: String) {
        error = message
        // Status 1 and an unchanged retry time, so the next round may ask again.
        statusCode = 1
        manager?.onBidFinished(this)
    }

    override fun onRequestTimeout() {
        super.onRequestTimeout()
        log("Bid timeout")
        manager?.onBidFinished(this)
    }

    /**
     * Posts the OpenRTB request off the main thread. The SDK's bid endpoint setting, when set,
     * takes the place of the URL's scheme and host.
     */
    fun sendRequest(url: String, body: String) {
        val target = AdServices.bidEndpoint?.let { it.trimEnd('/') + URL(url).file } ?: url
        // The network call runs off the main thread; the result is handled back on the main
        // scheduler.
        Thread {
            // Code 0 means no HTTP answer; text then holds the exception.
            var code = 0
            var text: String? = null
            try {
                val connection = URL(target).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = AdServices.loadTimeout
                connection.readTimeout = AdServices.loadTimeout
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
                code = connection.responseCode
                // Only a 200 body is read; other codes are handled by the code alone.
                if (code == 200) text = connection.inputStream.use { it.readBytes().decodeToString() }
                connection.disconnect()
            } catch (e: Exception) {
                text = e.toString()
            }
            MainScheduler.post { onBidResponse(code, text) }
        }.start()
    }

    private fun onBidResponse(code: Int, text: String?) {
        // A unit that timed out or was disposed is no longer waiting.
        if (statusCode != 2) return
        when (code) {
            200 -> try {
                // Only the first seat's first bid is used. A missing array or price fails the bid
                // with a 360000 ms delay.
                val bid = JSONObject(text!!).getJSONArray("seatbid").getJSONObject(0)
                    .getJSONArray("bid").getJSONObject(0)
                cpm = bid.getDouble("price")
                // An empty adm or nurl is kept as null. No nurl makes the bid direct.
                markup = bid.optString("adm").ifEmpty { null }
                noticeUrl = bid.optString("nurl").ifEmpty { null }
                statusCode = 3
                error = ""
                log("Bid " + AdServices.formatForPrice.format(cpm))
                manager?.onBidFinished(this)
            } catch (e: JSONException) {
                onRequestFailed("Invalid bid response: ${e.message}", 0, 360000)
            }
            // No bid: code 3, so status 33 and the default 30 s retry.
            204 -> onRequestFailed("No bid", 3, -1)
            // No connection: status 32 and the default 30 s retry.
            0 -> onRequestFailed(text ?: "No connection", 2, -1)
            else -> onRequestFailed("Bid response code $code", 0, 360000)
        }
    }

    fun log(message: String) {
        if (AdServices.isDebugEnabled()) {
            Log.println(Log.DEBUG, MediationAgent.LOG_TAG, "${manager?.title()} [${networkInfo.identifier}] $message")
        }
    }

    /** Links the content made from the bid: the controller's waterfall hosts it at the bid price. */
    internal fun attachAd(content: AdContent, session: BiddingSession) {
        adContent = content
        // The content joins the controller's waterfall at the bid price. Accuracy 0 overrides what
        // initManager set.
        content.initManager(session.getController().waterfall, cpm, networkInfo)
        content.priceAccuracy = 0
    }

    fun setPresentListener(listener: Runnable?) {
        presentListener = listener
    }

    /** The content goes on screen: the bid is used up and the content no longer belongs here. */
    fun present() {
        // The listener runs while the content and bid are still attached.
        presentListener?.run()
        // Detached first so that disposeAd does not destroy the content now going on screen.
        adContent = null
        disposeAd()
    }

    fun sortingCpm(): Double = cpm

    /** A bid with no notice URL is a direct deal. */
    fun isDirect(): Boolean = noticeUrl == null

    override fun disposeAd() {
        super.disposeAd()
        // Destroys content that was never presented, then clears the bid; super has set status 0.
        adContent?.safeDestroy()
        adContent = null
        markup = null
        noticeUrl = null
        cpm = 0.0
    }

    override fun onAgentLoaded(agent: MediationAgent) {
        manager?.onBidUnitUpdated(this)
    }

    override fun onAgentFailed(agent: MediationAgent) {
        // Failed or expired content drops the whole bid.
        disposeAd()
        manager?.onBidUnitUpdated(this)
    }

    override fun onAgentExpired(agent: MediationAgent) = onAgentFailed(agent)
}
