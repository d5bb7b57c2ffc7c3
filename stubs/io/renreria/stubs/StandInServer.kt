package io.renreria.stubs

// Stands in for the SDK's servers: the configuration (waterfall) server that EndpointStore names,
// and, through handlers other stand-ins add, the bid and analytics servers.

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * An HTTP server on 127.0.0.1 at a free port. GET [WATERFALL_PATH]<pubid>/<app id> answers the
 * configuration the data file holds under "<pubid>/<app id>", and 404 for one it does not hold.
 * Every "{{baseUrl}}" in a configuration is replaced by [baseUrl] when it is served, so trackers
 * and update links point back here. More endpoints are added with [handle].
 */
class StandInServer(private val dataFile: File = File("stubs/io/renreria/stubs/waterfall.json")) {
    val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    /** Paths of the configuration requests received, in order. */
    val configRequests = CopyOnWriteArrayList<String>()

    /** The analytics tracker the configuration's trackers post to. */
    val tracker = TrackerStandIn().also { handle(TrackerStandIn.PATH, it) }

    /** The bid server and its notice URLs. */
    val bids = StandInBidServer(this)

    init {
        handle(WATERFALL_PATH) { exchange -> serveConfiguration(exchange) }
        server.start()
    }

    /** The URL to give BIDConfiguration.setWaterfallCustomURL. */
    fun waterfallUrl(pubid: String, appId: String) = "$baseUrl$WATERFALL_PATH$pubid/$appId"

    fun handle(path: String, handler: HttpHandler) {
        server.createContext(path, handler)
    }

    fun stop() {
        server.stop(0)
    }

    private fun serveConfiguration(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        configRequests.add(path)
        val key = path.removePrefix(WATERFALL_PATH)
        val configurations = JSONObject(dataFile.readText())
        val configuration = configurations.optJSONObject(key)
        if (exchange.requestMethod != "GET" || configuration == null) {
            respond(exchange, 404, "")
        } else {
            respond(exchange, 200, configuration.toString().replace("{{baseUrl}}", baseUrl))
        }
    }

    companion object {
        const val WATERFALL_PATH = "/waterfall/v2/"

        fun respond(exchange: HttpExchange, status: Int, body: String) {
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
    }
}
