package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.services.AdServices
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.bidding.BiddingUnit
import java.net.HttpURLConnection
import java.net.URL

/**
 * One auction notice: 0 win, 102 loaded, 103 loss, with the clearing or winning price and
 * network. A unit with a notice URL gets it with the OpenRTB macros filled in; the win notice
 * then starts loading the winner's content.
 */
internal class BidNotice(
    private val session: BiddingSession,
    private val unit: BiddingUnit?,
    private val code: Int,
    private val price: Double,
    private val network: String
) {

    fun dispatch(units: Array<BiddingUnit>) {
        for (target in units) dispatchTo(target)
    }

    fun dispatchTo(target: BiddingUnit) {
        val url = target.noticeUrl
        // A unit without a notice URL is sent nothing.
        if (url != null) {
            target.log("Notice $code, ${AdServices.formatForPrice.format(price)} of $network")
            // Both macros are replaced literally: a loss notice puts 103 and the formatted price
            // into the URL.
            send(
                url.replace("\${AUCTION_LOSS}", code.toString())
                    .replace("\${AUCTION_PRICE}", AdServices.formatForPrice.format(price))
            )
        }
        // Only the win notice reaching the winning unit starts its load.
        if (code == 0 && target === unit) session.processWinner(target)
    }

    private fun send(url: String) {
        // The request runs off the main thread; nothing past the status code is read.
        Thread {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = AdServices.loadTimeout
                connection.readTimeout = AdServices.loadTimeout
                // Reading responseCode is what sends the request.
                connection.responseCode
                connection.disconnect()
            } catch (e: Exception) {
                // A failed notice is only logged.
                BiddingLog.log(session.title(), ": Notice failed: $e", Log.WARN, MediationAgent.LOG_TAG)
            }
        }.start()
    }
}
