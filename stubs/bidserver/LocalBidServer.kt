// Stand-in for a remote OpenRTB bidder: a local HTTP bid endpoint that derives bids from the request.
package bidserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executors

class LocalBidServer : Closeable {
    private val executor = Executors.newSingleThreadExecutor()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl: String = "http://127.0.0.1:${server.address.port}"
    val notices: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val bids: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
    val requests: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.executor = executor
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            exchange.requestMethod == "POST" && path.startsWith("/bid/t/") && path.length > "/bid/t/".length -> bid(exchange)
            exchange.requestMethod == "GET" && path == "/notice" -> {
                notices.add(exchange.requestURI.rawQuery ?: "")
                send(exchange, 200, null)
            }
            else -> send(exchange, 404, null)
        }
    }

    private fun bid(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val request = try {
            JSONObject(body)
        } catch (e: JSONException) {
            return send(exchange, 400, null)
        }
        requests.add(request)
        val imp = request.optJSONArray("imp")?.optJSONObject(0) ?: return send(exchange, 400, null)
        val tagId = imp.optString("tagid", "")
        if (tagId.isEmpty()) return send(exchange, 204, null)

        // Unlike a real bidder, the price comes from the request alone: bidfloor + 0.5 + (tagid
        // length mod 10) × 0.1, rounded to four places. So floor 1.0 and tagid "abc" give 1.8, and
        // every request with a tagid gets a bid.
        val raw = imp.optDouble("bidfloor", 0.0) + 0.5 + (tagId.length % 10) * 0.1
        val price = Math.round(raw * 10000) / 10000.0
        val bidId = UUID.randomUUID().toString()
        val crid = "crid-" + bidId.take(8)
        val markup = JSONObject()
            .put("placement", tagId)
            .put("creative", crid)
            .put("title", "Ad for $tagId")
            .put("body", "Served by the local bid endpoint")
            .put("cta", "Open")
        val bid = JSONObject()
            .put("id", bidId)
            .put("impid", imp.optString("id", ""))
            .put("price", price)
            .put("crid", crid)
            .put("adm", markup.toString())
            .put("nurl", "$baseUrl/notice?id=$bidId&code=\${AUCTION_LOSS}&price=\${AUCTION_PRICE}")
        bids.add(bid)
        val response = JSONObject()
            .put("id", request.optString("id", ""))
            .put("cur", "USD")
            .put("seatbid", JSONArray().put(JSONObject().put("seat", tagId).put("bid", JSONArray().put(bid))))
        send(exchange, 200, response.toString().toByteArray(Charsets.UTF_8))
    }

    private fun send(exchange: HttpExchange, code: Int, bytes: ByteArray?) {
        exchange.responseHeaders.set("Content-Type", "application/json")
        if (bytes == null || bytes.isEmpty()) {
            exchange.sendResponseHeaders(code, -1)
        } else {
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    override fun close() {
        server.stop(0)
        executor.shutdown()
    }
}
