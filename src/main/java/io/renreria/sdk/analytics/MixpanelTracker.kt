/*
 * Queues analytics events with device and app properties attached and uploads them in batches as a
 * gzipped JSON array over HTTP POST. track builds one map per event and appends it to
 * pendingEvents, the only state shared between the two methods. flush copies the queue, sends the
 * copy on an IO coroutine and reports the outcome to the caller as "send_log_success" or
 * "send_log_failure". Sent events leave the queue only after an HTTP 200, so events from a failed
 * send are included again in the next flush. If track is never called before flush, flush posts an
 * empty array.
 */
package io.renreria.sdk.analytics

import io.renreria.sdk.utils.dispatch_main
import android.os.Build
import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDLog
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class MixpanelTracker(
    type: Int,
    token: String,
    endpoint: String?,
    secret: String?,
    targets: Set<EventTarget>?
) : AnalyticsEvent(type, token, endpoint, secret, targets) {

    val logTag = "BIDMixpanelAPI"
    /**
     * A null or empty endpoint falls back to the Mixpanel track URL, so "" and null behave the
     * same.
     */
    override val endpoint = if (endpoint.isNullOrEmpty()) "https://api.mixpanel.com/track/" else endpoint
    /**
     * Created on the first tracked event. flush sends whatever has accumulated by then and, on
     * success, removes what it sent.
     */
    private var pendingEvents: ArrayList<Map<String, Any>>? = null

    override fun track(event: String?, properties: MutableMap<String, Any>?) {
        val mContext = BIDConfiguration.appContext
        // Null or empty names are logged and dropped, and nothing is queued.
        if (event.isNullOrEmpty()) {
            BIDLog.d(logTag, "Unsupported event name: $event")
            return
        }

        val finalProps = mutableMapOf<String, Any>()
        properties?.let {
            finalProps.putAll(it)
        }

        // Each event falls back to apiKey for distinct_id and $device_id when there is no context
        // or no advertising ID.
        val adId = if (mContext != null) AppInfo.helper.getAdvertisingId(mContext) else null

        // Every value except time is turned into a string, so a missing context gives the literal
        // text "null". The time value is in whole seconds, so 1700000000123 ms becomes 1700000000.
        val props = mutableMapOf(
            "token" to this.token,

            "\$app_build_number" to (if (mContext != null) AppInfo.helper.getVersionCode(mContext) else null).toString(),
            "\$app_version_string" to (if (mContext != null) AppInfo.helper.getVersionName(mContext) else null).toString(),

            "\$os" to "Android",
            "\$os_version" to Build.VERSION.RELEASE.toString(),

            "\$screen_width" to (if (mContext != null) DisplayUtils.getDisplayMetrics(mContext)?.widthPixels else null).toString(),
            "\$screen_height" to (if (mContext != null) DisplayUtils.getDisplayMetrics(mContext)?.heightPixels else null).toString(),

            "\$manufacturer" to Build.MANUFACTURER.toString(),
            "\$model" to Build.MODEL.toString(),

            "distinct_id" to (adId ?: this.apiKey).toString(),
            "\$insert_id" to UUID.randomUUID().toString(),
            "\$device_id" to (adId ?: this.apiKey).toString(),
            "time" to System.currentTimeMillis() / 1000L
        )
        // These built-in properties are written after the caller's, so they replace any caller
        // property with the same key, such as "token".
        finalProps.putAll(props)

        val data = mapOf(
            "event" to event,
            "properties" to finalProps
        )

        // The queue is created on first use, so flush sees null and sends an empty list until the
        // first event is tracked.
        if (pendingEvents == null) {
            pendingEvents = arrayListOf()
        }
        pendingEvents?.add(data)
    }

    override fun flush(onResult: (String) -> Unit) {
        // This runs on the IO dispatcher, so onResult is invoked off the main thread. Callers
        // that touch UI must switch threads.
        val sending = ArrayList(pendingEvents ?: emptyList())
        // The snapshot is taken before launching, so events tracked during the upload are not in
        // this request and are not removed on success.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                withContext(Dispatchers.IO) {
                    // The event maps, including the nested properties map, are wrapped as JSON
                    // objects inside the array.
                    val jsonPayload = JSONArray(sending).toString()
                    val jsonBytes = jsonPayload.toByteArray()

                    // The gzip stream is closed by use before toByteArray runs, so the compressed
                    // bytes include the gzip trailer.
                    ByteArrayOutputStream().use { byteStream ->
                        GZIPOutputStream(byteStream).use { it.write(jsonBytes) }
                        val gzippedData = byteStream.toByteArray()

                        val query = listOf("strict=1", "ip=1").joinToString("&")
                        val url = URL("$endpoint?$query")

                        val urlConnection = url.openConnection() as HttpURLConnection

                        urlConnection.requestMethod = "POST"
                        urlConnection.connectTimeout = 30000
                        urlConnection.readTimeout = 30000

                        urlConnection.setRequestProperty(
                            "Cache-Control",
                            "no-cache, no-store, must-revalidate"
                        )
                        urlConnection.setRequestProperty("Pragma", "no-cache")
                        urlConnection.setRequestProperty("Expires", "0")
                        urlConnection.setRequestProperty("accept", "application/json")
                        urlConnection.setRequestProperty("Content-Type", "application/json")
                        urlConnection.setRequestProperty("Content-Encoding", "gzip")
                        // doOutput must be set before the output stream is requested, or the body
                        // cannot be written.
                        urlConnection.doOutput = true

                        DataOutputStream(urlConnection.outputStream).use { dataOutputStream ->
                            dataOutputStream.write(gzippedData)
                            dataOutputStream.flush()
                        }

                        // Reading responseCode waits for the server's reply to the body written
                        // above.
                        when (urlConnection.responseCode) {
                            HttpURLConnection.HTTP_OK -> {
                                // Events are removed by map equality, and only the ones in this
                                // snapshot are removed.
                                dispatch_main { pendingEvents?.removeAll(sending) }
                                val sb = StringBuilder()
                                urlConnection.inputStream.bufferedReader().use {
                                    var line: String? = it.readLine()
                                    while (line != null) {
                                        sb.append(line)
                                        line = it.readLine()
                                    }
                                }
                                // Both branches report success to the caller. The response body
                                // only changes which message is logged.
                                if (sb.isNotEmpty()) {
                                    onResult("send_log_success")
                                    BIDLog.d(logTag, "Send logs SUCCEEDED")
                                } else {
                                    onResult("send_log_success")
                                    BIDLog.d(logTag, "Send logs FAILED. Error: Unknown error")
                                }
                            }
                            HttpURLConnection.HTTP_NOT_FOUND -> {
                                BIDLog.d(
                                    logTag,
                                    "ERROR loading networks. pubid or bundleid mismatch"
                                )
                                onResult("send_log_failure")
                            }
                            // Non-200 statuses leave the queue untouched, so those events are sent
                            // again on the next flush.
                            HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_NOT_ACCEPTABLE, HttpURLConnection.HTTP_GATEWAY_TIMEOUT -> {
                                BIDLog.d(
                                    logTag,
                                    "CONNECTION ERROR loading networks. HTTP ${urlConnection.responseCode}"
                                )
                                onResult("send_log_failure")
                            }
                            else -> {
                                BIDLog.d(
                                    logTag,
                                    "ERROR loading networks. HTTP:${urlConnection.responseCode}"
                                )
                                onResult("send_log_failure")
                            }
                        }
                        urlConnection.disconnect()
                    }
                }
            } catch (e: Exception) {
                // Exceptions from building the URL, connecting or writing the body all end up
                // here, and the queue stays as it was.
                onResult("send_log_failure")
                BIDLog.d(logTag, "Error Http url connection. Error - ${e.localizedMessage}")
            }
        }
    }
}
