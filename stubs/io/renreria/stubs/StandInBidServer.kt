package io.renreria.stubs

// Stands in for the SDK's bid server, which PrebidBidRequester posts OpenRTB 2.5 bid requests to,
// and for the win, loss and impression notice URLs its bids carry.

import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * POST [BID_PATH] reads the request's ad tag (imp.tagid) and format (banner or video) and answers
 * one bid at the price [prices] holds for that tag, or 204 when it holds none. The bid's nurl, lurl
 * and burl point at [NOTICE_PATH] here; every notice received is kept in [notices] as its path and
 * query, with the macros as the SDK filled them in.
 */
class StandInBidServer(private val server: StandInServer) {
    /** CPM in USD by ad tag. */
    val prices = ConcurrentHashMap<String, Double>()
    val notices = CopyOnWriteArrayList<String>()

    /** "<format> <tag>" of each bid request received. */
    val requests = CopyOnWriteArrayList<String>()

    /** The URL to give PrebidSdk.bidServerUrl. */
    val url: String get() = server.baseUrl + BID_PATH

    init {
        server.handle(BID_PATH) { exchange -> bid(exchange) }
        server.handle(NOTICE_PATH) { exchange ->
            notices.add(exchange.requestURI.toString())
            StandInServer.respond(exchange, 200, "")
        }
    }

    private fun bid(exchange: HttpExchange) {
        val request = JSONObject(exchange.requestBody.bufferedReader().use { it.readText() })
        val imp = request.getJSONArray("imp").getJSONObject(0)
        val tag = imp.optString("tagid")
        val format = when {
            imp.has("banner") -> "banner"
            imp.optJSONObject("ext")?.optInt("rewarded") == 1 -> "rewarded"
            else -> "interstitial"
        }
        requests.add("$format $tag")
        val price = prices[tag]
        if (price == null) {
            StandInServer.respond(exchange, 204, "")
            return
        }
        val notice = "${server.baseUrl}$NOTICE_PATH"
        val bid = JSONObject()
            .put("id", "1")
            .put("impid", imp.optString("id"))
            .put("price", price)
            .put("adm", "$format ad for $tag")
            .put("nurl", "$notice/win?tag=$tag&price=\${AUCTION_PRICE}&min=\${AUCTION_MIN_TO_WIN}")
            .put("lurl", "$notice/loss?tag=$tag&price=\${AUCTION_PRICE}&min=\${AUCTION_MIN_TO_WIN}&code=\${AUCTION_LOSS}")
            .put("burl", "$notice/imp?tag=$tag&price=\${AUCTION_PRICE}")
        val response = JSONObject()
            .put("id", request.optString("id"))
            .put("seatbid", JSONArray().put(JSONObject().put("bid", JSONArray().put(bid))))
            .put("cur", "USD")
        StandInServer.respond(exchange, 200, response.toString())
    }

    companion object {
        const val BID_PATH = "/bid"
        const val NOTICE_PATH = "/notice"
    }
}
