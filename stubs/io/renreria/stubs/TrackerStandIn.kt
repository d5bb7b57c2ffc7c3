/*
 * Keeps every event of each gzipped JSON-array post in arrival order, then responds with status
 * 200.
 */
package io.renreria.stubs

// Stands in for the analytics tracker server that the configuration's "trackers" endpoint names:
// it takes the analytics back-ends' posts and keeps the events they carry.

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Un-gzips each posted body, parses it as a JSON array of {"event": name, "properties": {...}}
 * and keeps the events in [events], in the order received.
 */
class TrackerStandIn : HttpHandler {
    val events = CopyOnWriteArrayList<JSONObject>()

    override fun handle(exchange: HttpExchange) {
        val body = GZIPInputStream(exchange.requestBody).bufferedReader().use { it.readText() }
        val array = JSONArray(body)
        for (i in 0 until array.length()) events.add(array.getJSONObject(i))
        StandInServer.respond(exchange, 200, "1")
    }

    companion object {
        const val PATH = "/track"
    }
}
