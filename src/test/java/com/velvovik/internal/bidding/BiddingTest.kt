/*
 * Tests the bidding round through a local bid server. The round is started from the SDK entry, and
 * the tests check the win and loss notices it sends and the clearing price sent in the win notice.
 * They also cover how VungleBidder rejects bad config or state, the JSON body of each bid request,
 * and what happens when a winner's content cannot load. Each test starts the SDK with Vungle
 * placements and an interstitial bidding list taken from the caller.
 */
package com.velvovik.internal.bidding

import ads.BidConfig
import adsapi.AdType
import android.net.ConnectivityManager
import bidserver.LocalBidServer
import com.sun.net.httpserver.HttpServer
import com.velvovik.Recorder
import com.velvovik.TestSdk
import com.velvovik.TestSdk.until
import com.velvovik.adapters.vungle.VungleBidder
import com.velvovik.adapters.vungle.VungleInterstitialAdapter
import com.velvovik.internal.mediation.NetworkInfo
import com.velvovik.internal.services.AdServices
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.bidding.BidRequest
import com.vungle.ads.VungleAds
import com.vungle.ads.internal.ConfigManager
import com.vungle.ads.internal.model.Placement
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BiddingTest {
    private val s = LocalBidServer()
    private val rec = Recorder()

    @After fun close() = s.close()

    private fun start(bidders: String) = TestSdk.start(
        """{"bidEndpoint":"${s.baseUrl}","networks":{"Vungle":{"AppID":"a","PublisherID":"p","EndPointID":"e",
        "inter_Id":"interst09","reward_Id":"r"}},"Interstitial":{"bidding":[$bidders]}}"""
    ).also { it.listener = rec }

    /**
     * Sets the private static initialized flag of VungleAds by reflection, so a test can choose
     * whether Vungle counts as initialized.
     */
    private fun vungle(on: Boolean) = VungleAds::class.java.getDeclaredField("initialized")
        .run { isAccessible = true; setBoolean(null, on) }

    /**
     * Builds a bidder for placement pl and app a, with a configurable format, publisher and
     * endpoint, and sends its request at once. The 0.2 in BidConfig shows up as the bidfloor of
     * the request.
     */
    private fun bid(f: Int = 2, pub: String = "p", end: String = "e") =
        VungleBidder(f, NetworkInfo("Vungle"), "pl", "a", pub, end).apply {
            requestBid(BidRequest(AdServices.appContext, BidConfig(0.2, false, 1000), this))
        }

    /**
     * Status code and error message as one string, for compact assertions.
     */
    private val VungleBidder.st get() = "$statusCode $error"

    @Test fun roundFromEntry() {
        // Two Vungle bidders labelled a and b; the second asks for format 4.
        val m = start("""{"net":"Vungle","label":"a"},{"net":"Vungle","label":"b","format":4}""")
        m.load(AdType.Interstitial)
        // Waits for both the load callback and five notices from the server, since the notices
        // arrive on other threads.
        until { rec.events.isNotEmpty() && s.notices.size == 5 }
        assertEquals(listOf("loaded Interstitial"), rec.events)
        val c = m.nextController()
        // The controller's floor price becomes the winning bid's price, 1.4.
        assertEquals(1.4, c.floorPrice, 1e-9)
        val ad = c.bidding.getBestCachedAd() as VungleInterstitialAdapter
        assertEquals(s.bids.first { it.getDouble("price") == 1.4 }.getString("crid"), ad.creativeIdentifier)
        // Each notice is reduced to its text after code= with "&price" removed, so
        // code=102&price=1.4 becomes 102=1.4. The notices are sorted, because their order of
        // arrival varies.
        assertEquals("0=0.68 102=1.4 102=1.4 103=1.4 103=1.4", s.notices.map { it.substringAfter("code=").replace("&price", "") }.sorted().joinToString(" "))
    }

    @Test fun clearingPrice() {
        val b = start("""{"net":"Vungle"},{"net":"Vungle"},{"net":"Vungle"}""").nextController().bidding
        fun win(vararg p: Double, second: Boolean = true): String {
            // The dollar sign is escaped so that the URL keeps the literal AUCTION_PRICE macro;
            // the server records the query after the macro is replaced.
            b.getUnits().forEachIndexed { i, u -> u.cpm = p[i]; u.noticeUrl = "${s.baseUrl}/notice?p=\${AUCTION_PRICE}" }
            s.notices.clear()
            // Unit 0 always wins; the second argument is unit 1, or null when second is false.
            b.onWin(b.getUnits()[0], if (second) b.getUnits()[1] else null)
            until { s.notices.size == 1 }
            return s.notices[0]
        }
        // In the first case the price 1.5 matches the third unit's cpm rather than the 1.0 of the
        // unit passed as second. So the clearing price depends on more than that argument.
        assertEquals("p=1.5", win(2.0, 1.0, 1.5))
        assertEquals("p=1.1", win(2.0, 1.0, 2.0))
        assertEquals("p=1.6", win(2.0, 0.0, 0.0, second = false))
    }

    @Test fun bidderFailures() {
        start("")
        // Each case changes one input. An empty endpoint or publisher fails under 36 with a
        // message naming the field.
        assertEquals("36 Endpoint is not configured properly", bid(end = "").st)
        assertEquals("36 PublisherId is not configured properly", bid(pub = "").st)
        vungle(false)
        // With the Vungle flag cleared, the bidder reports status 1 instead of sending a request.
        assertEquals("1 Not initialized", bid().st)
        vungle(true)
        // Registering pl as a rewarded bidding placement makes format 2 count as invalid; the next
        // case, a non-bidding interstitial placement, is also rejected under 36.
        ConfigManager.placements["pl"] = Placement("pl", "rewarded", true)
        assertEquals("36 Invalid placement format", bid().st)
        ConfigManager.placements["pl"] = Placement("pl", "interstitial", false)
        assertEquals("36 Placement is not bidding", bid().st)
        ConfigManager.placements.clear()
        // Removes the active network from the shadowed connectivity service, so the next bid fails
        // with status 32.
        shadowOf(AdServices.appContext.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals("32 Not connection", bid().st)
    }

    @Test fun requestJson() {
        start("")
        vungle(true)
        val q = LinkedBlockingQueue<String>()
        // A plain HTTP server on a free local port records each request's URI and body, then
        // answers 204 with no body.
        val hs = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        hs.createContext("/") { q.add("${it.requestURI} " + it.requestBody.readBytes().decodeToString()); it.sendResponseHeaders(204, -1); it.close() }
        hs.start()
        AdServices.bidEndpoint = "http://127.0.0.1:${hs.address.port}"
        // Bidder formats 2, 1 and 9 must each produce exactly one of the video, banner or native
        // objects in the impression.
        for ((f, obj) in listOf(2 to "video", 1 to "banner", 9 to "native")) {
            bid(f)
            // The request is sent from another thread, so this waits up to five seconds for it.
            val (path, body) = q.poll(5, TimeUnit.SECONDS).split(" ", limit = 2)
            val j = JSONObject(body)
            val imp = j.getJSONArray("imp").getJSONObject(0)
            assertEquals(listOf(obj), listOf("video", "banner", "native").filter { imp.has(it) })
            // The path ends in endpoint id e, tagid is placement pl, bidfloor is 0.2, and the app,
            // publisher and device carry a, p and android.
            assertEquals("/bid/t/e pl 0.2 a p android", "$path ${imp["tagid"]} ${imp["bidfloor"]} " +
                "${j.getJSONObject("app")["id"]} ${j.getJSONObject("app").getJSONObject("publisher")["id"]} ${j.getJSONObject("device")["os"]}")
            assertTrue(imp.getJSONObject("ext").getJSONObject("vungle").getString("bid_token").length > 10)
        }
        hs.stop(0)
    }

    @Test fun winnerContentFails() {
        // Two bidders; only the second carries mediation max, and it is processed with no ad
        // attached.
        val b = start("""{"net":"Vungle"},{"net":"Vungle","mediation":"max"}""").nextController().bidding
        val u = b.getUnits()[0]
        vungle(true)
        // The markup bad cannot be parsed, so processing this winner fails the unit.
        u.attachAd(VungleInterstitialAdapter("interst09", "bad"), b)
        b.processWinner(u)
        TestSdk.idle()
        assertEquals("36 Ad markup is invalid", "${u.statusCode} ${u.error}")
        // The unit records an invalid-markup error, while the app hears the round fail with No
        // Fill.
        assertEquals(listOf("failed Interstitial No Fill"), rec.events)
        // An agent whose requestAd never answers is timed out once the looper clock passes ten
        // seconds.
        u.attachAd(object : MediationAgent("x") { override fun requestAd() {} }, b)
        b.processWinner(u)
        TestSdk.idle(10_001)
        assertEquals("40 Timeout", "${u.statusCode} ${u.error}")
        // The second unit has no ad attached, so processing it records a
        // MissingImplementationError among the stats failures for Interstitial.
        b.processWinner(b.getUnits()[1])
        assertTrue(AdServices.stats().failures.last().startsWith("Interstitial: errors.MissingImplementationError"))
    }
}
