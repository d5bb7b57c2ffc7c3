/*
 * Sends one bid request per load call. The body is built on the caller's thread from the request
 * parameters plus this config's impression, then a new thread posts it and reports through the
 * callback. There is no retry, and an opened connection is closed on every path.
 */
package io.renreria.sdk.bid.prebid.rendering.networking.modelcontrollers

import io.renreria.sdk.bid.prebid.PrebidSdk
import io.renreria.sdk.bid.prebid.configuration.PrebidConfig
import io.renreria.sdk.bid.prebid.rendering.networking.NetworkTask
import io.renreria.sdk.bid.prebid.rendering.networking.ResponseCallback
import io.renreria.sdk.bid.prebid.rendering.networking.parameters.RequestParameters
import io.renreria.sdk.utils.dispatch_main
import org.json.JSONArray
import java.net.HttpURLConnection
import java.net.URL

/**
 * Posts one OpenRTB 2.5 bid request for the config's ad unit to PrebidSdk.bidServerUrl.
 */
class ModelController(
    private val config: PrebidConfig,
    private val parameters: RequestParameters,
    private val callback: ResponseCallback
) {

    /**
     * The request runs on its own thread; a 200 answer goes to onResponse, any other status to
     * onError and a failure to onException, on the main thread.
     */
    fun load() {
        // The body is fixed before the thread starts, so later changes to config or parameters
        // miss this request.
        val body = parameters.getRequest().getJsonObject()
            .put("imp", JSONArray().put(config.toImp()))
            .toString()
        val start = System.currentTimeMillis()
        Thread {
            try {
                // A null or malformed bidServerUrl throws here and reaches onException.
                val connection = URL(PrebidSdk.bidServerUrl).openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toByteArray()) }
                    val code = connection.responseCode
                    // A 204 no-bid answer is not 200, so it goes to onError like any other status.
                    if (code == HttpURLConnection.HTTP_OK) {
                        val text = connection.inputStream.bufferedReader().use { it.readText() }
                        dispatch_main { callback.onResponse(NetworkTask.BidResponse(text)) }
                    } else {
                        // Example: a start at 1000 ms and a 500 answer at 1250 ms give "Bid server
                        // answered 500" and time 250.
                        dispatch_main { callback.onError("Bid server answered $code", System.currentTimeMillis() - start) }
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                dispatch_main { callback.onException(e, System.currentTimeMillis() - start) }
            }
        }.start()
    }
}
