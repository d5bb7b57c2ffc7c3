/*
 * Queues analytics events in memory and uploads them as one gzip-compressed JSON array in an HTTP
 * POST. track merges caller properties with app and device properties from AppInfo and appends the
 * result to pendingEvents. flush snapshots that list, sends it on an IO coroutine and, on HTTP
 * 200, removes only the snapshotted events, so anything tracked meanwhile waits for the next
 * flush. The caller learns the outcome as "send_log_success" or "send_log_failure".
 */
package io.renreria.sdk.analytics

import io.renreria.sdk.utils.dispatch_main
import android.content.Context
import android.os.Build
import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDLog
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal class RenreriaAnalytics(type: Int, token: String, endpoint: String, apiKey: String?, track: Set<EventTarget>?)
    : AnalyticsEvent(type, token, endpoint, apiKey, track) {
    private val TAG = "RenreriaAnalyticsAPI"
    /**
     * Holds the events queued by track until a successful flush has sent them.
     */
    private var pendingEvents: ArrayList<Map<String, Any>>? = null

    override fun track(event: String?, properties: MutableMap<String, Any>?) {
        val context = BIDConfiguration.appContext
        // Null or empty event names are logged and dropped without queueing anything.
        if(event.isNullOrEmpty()) {
            BIDLog.d(TAG, "Unsupported event name: $event")
            return
        }
        val defaultEventData: MutableMap<String, Any> = emptyMap<String, Any>().toMutableMap()
        if (properties != null) {
            defaultEventData.putAll(properties)
        }
        // Defaults are added after the caller's properties, so a caller key such as token is
        // overwritten by the default value.
        defaultEventData.putAll(getDefaultProperties(context))
        val eventData = mapOf(
            "event" to event,
            "properties" to defaultEventData
        )
        // A null or empty queue is replaced by a fresh list before the add.
        if (pendingEvents.isNullOrEmpty()) {
            pendingEvents = ArrayList()
        }
        pendingEvents?.add(eventData)
    }

    override fun flush(onResult: (String) -> Unit) {
        // The copy is taken on the calling thread before the coroutine starts, so this request
        // sends a fixed set even if track keeps adding.
        val sending = ArrayList(pendingEvents ?: emptyList())
        CoroutineScope(Dispatchers.IO).launch {
            try {
                withContext(Dispatchers.IO) {
                    // An empty queue still produces and posts the array [].
                    val dataString = JSONArray(sending).toString()
                    val data = dataString.toByteArray()
                    val compressed = ByteArrayOutputStream()
                    GZIPOutputStream(compressed).use { it.write(data) }
                    val encodeBytes = compressed.toByteArray()

                    val queryParams = listOf("strict=1", "ip=1")
                    val queryString = queryParams.joinToString("&")
                    // For an endpoint E the request goes to E?strict=1&ip=1.
                    val url = URL("$endpoint?$queryString")

                    val connection = url.openConnection() as HttpURLConnection

                    with(connection) {
                        requestMethod = "POST"
                        // Both timeouts are 30 * 1000 = 30000 ms, so a stalled connect or read
                        // fails after 30 seconds and lands in the catch.
                        readTimeout = 30*1000
                        connectTimeout = 30*1000
                    }

                    connection.apply {
                        setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
                        setRequestProperty("Pragma", "no-cache")
                        setRequestProperty("Expires", "0")
                        setRequestProperty("accept", "application/json")
                        setRequestProperty("Content-Type", "application/json")
                        // This header tells the server that the JSON body is the gzip bytes
                        // written below.
                        setRequestProperty("Content-Encoding", "gzip")
                        doOutput = true
                    }

                    DataOutputStream(connection.outputStream).use {
                        it.write(encodeBytes)
                        it.flush()
                    }

                    val responseCode = connection.responseCode
                    val message: String =
                        when (responseCode) {
                            HttpURLConnection.HTTP_OK -> {
                                val inputStream = InputStreamReader(connection.inputStream, Charsets.UTF_8)
                                val response = StringBuilder()
                                BufferedReader(inputStream).use { reader ->
                                    var line: String?
                                    while (reader.readLine().also { line = it } != null) {
                                        response.append(line)
                                    }
                                }

                                // Only the log text depends on whether the body is empty. The
                                // callback and queue removal below depend on the status code
                                // alone.
                                if (response.isNotEmpty()) {
                                    "Send logs SUCCEEDED"
                                } else {
                                    "Send logs FAILED. Error: Unknown error"
                                }
                            }
                            HttpURLConnection.HTTP_NOT_FOUND -> "ERROR loading networks. pubid or bundleid mismatch"
                            HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_NOT_ACCEPTABLE, HttpURLConnection.HTTP_GATEWAY_TIMEOUT -> "CONNECTION ERROR loading networks. HTTP $responseCode"
                            else -> "ERROR loading networks. HTTP:$responseCode"
                        }
                    BIDLog.d(TAG, message)

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // removeAll drops the maps equal to those sent, and each carries its own
                        // random $insert_id, so events queued after the snapshot stay. onResult
                        // itself runs on the IO thread, not through dispatch_main.
                        dispatch_main { pendingEvents?.removeAll(sending) }
                        onResult("send_log_success")
                    } else {
                        onResult("send_log_failure")
                    }
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // Any exception, such as a timeout or a malformed URL, reports failure and leaves
                // the queue untouched.
                onResult("send_log_failure")
                BIDLog.d(TAG,"Error Http url connection. Error - ${e.localizedMessage}")
            }
        }
    }

    private fun getDefaultProperties(context: Context?): Map<String, Any> {
        val platform = "Android"
        // deviceId is null only when there is no context, and then apiKey fills distinct_id and
        // $device_id.
        val deviceId = context?.let { AppInfo.helper.getAdvertisingId(it) }
        // With no context the let results become the text "null" through toString. time is in
        // whole seconds, so 1700000000123 ms becomes 1700000000.
        return mapOf(
            "token" to token,
            "\$app_build_number" to context?.let { AppInfo.helper.getVersionCode(it) }.toString(),
            "\$app_version_string" to context?.let { AppInfo.helper.getVersionName(it) }.toString(),
            "\$os" to platform,
            "\$os_version" to Build.VERSION.RELEASE,
            "\$screen_width" to context?.let { DisplayUtils.getDisplayMetrics(it)?.widthPixels }.toString(),
            "\$screen_height" to context?.let { DisplayUtils.getDisplayMetrics(it)?.heightPixels }.toString(),
            "\$manufacturer" to Build.MANUFACTURER,
            "\$model" to Build.MODEL,
            "distinct_id" to (deviceId ?: apiKey).toString(),
            "\$insert_id" to UUID.randomUUID().toString(),
            "\$device_id" to (deviceId ?: apiKey).toString(),
            "time" to System.currentTimeMillis() / 1000L)
    }
}
