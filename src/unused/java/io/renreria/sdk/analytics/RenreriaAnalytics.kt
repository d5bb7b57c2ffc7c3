/*
 * Buffers analytics events in memory under two groups, "main" and "verbose", and uploads one group
 * at a time as a gzip-compressed JSON array over HTTP POST. trackEvent merges the caller's
 * parameters with device and app properties and appends the event to its group's list while
 * holding the instance lock. sendLogs copies that list under the same lock, posts the copy on an
 * IO coroutine, reports "send_log_success" or "send_log_failure" through the callback, and then
 * removes the copied events from the live list. Events tracked while a send is running are not in
 * the copy, so they stay for the next send.
 */
package io.renreria.sdk.analytics

import android.content.Context
import android.os.Build
import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.zip.GZIPOutputStream

/**
 * Keeps no state beyond the two event buffers; the token, endpoint and the rest are passed through
 * to AnalyticsBase.
 */
internal class RenreriaAnalytics(
    apiVersion: Int,
    token: String,
    endpoint: String,
    appId: String?,
    filters: MutableSet<AnalyticsFilter>?
) : AnalyticsBase(apiVersion, token, endpoint, appId, filters) {

    private val logTag = "RenreriaAnalyticsAPI"

    /**
     * Stays null until the first "main" event arrives; it is read and changed only inside
     * synchronized(this).
     */
    @Volatile
    private var mainEvents: ArrayList<Map<String, Any>>? = null

    /**
     * Works like mainEvents, but for the "verbose" group.
     */
    @Volatile
    private var verboseEvents: ArrayList<Map<String, Any>>? = null


    override fun trackEvent(
        eventName: String?, eventGroup: String,
        params: Map<String, Any>?
    ) {
        val context: Context? = BIDConfiguration.getContext()

        // An event with a null or empty name is logged and dropped, so it never reaches a buffer.
        if (eventName.isNullOrEmpty()) {
            BIDLog.d(logTag, "Unsupported event name: $eventName")
            return
        }

        // The caller's params are copied into a new map, so the caller's map is never modified.
        val properties = mutableMapOf<String, Any>().apply {
            params?.let { this.putAll(it) }
        }

        val deviceId = context?.let { AppInfo.getDeviceId(it) }

        // When the context is null, the context-based values become the string "null" through
        // toString(). "time" is in whole seconds: for example, 1700000000999 ms / 1000 gives
        // 1700000000.
        val extraProperties = mutableMapOf(
            "token" to token,
            "\$app_build_number" to (context?.let { AppInfo.getBuildNumber(it) }).toString(),
            "\$app_version_string" to (context?.let { AppInfo.getVersionName(it) }).toString(),
            "\$os" to "Android",
            "\$os_version" to Build.VERSION.RELEASE.toString(),
            "\$screen_width" to (context?.let { ScreenUtils.getMetrics(it) }?.widthPixels).toString(),
            "\$screen_height" to (context?.let { ScreenUtils.getMetrics(it) }?.heightPixels).toString(),
            "\$manufacturer" to Build.MANUFACTURER.toString(),
            "\$model" to Build.MODEL.toString(),
            "distinct_id" to (deviceId ?: fallbackId()).toString(),
            "\$insert_id" to UUID.randomUUID().toString(),
            "\$device_id" to (deviceId ?: fallbackId()).toString(),
            "time" to (System.currentTimeMillis() / 1000)
        )

        // These entries are added after params, so they replace any caller keys with the same
        // names, such as "token".
        properties.putAll(extraProperties)

        val event = mapOf(
            "event" to eventName,
            "properties" to properties
        )

        // Any group other than "main" or "verbose" matches no branch, so the event is dropped
        // without a log message.
        when(eventGroup){
            "main" -> synchronized(this) {
                // An empty list is also replaced by a new one; this has the same effect as
                // appending to the empty list.
                if (mainEvents.isNullOrEmpty()) {
                    mainEvents = arrayListOf<Map<String, Any>>()
                }
                mainEvents?.add(event)
            }
            "verbose"-> synchronized(this) {
                if (verboseEvents.isNullOrEmpty()) {
                    verboseEvents = arrayListOf<Map<String, Any>>()
                }
                verboseEvents?.add(event)
            }
        }
    }

    override fun sendLogs(eventGroup: String, onsuccess: (String) -> Unit) {

        // This label is used only in log messages; an unknown group gives an empty label.
        val logTypeString = when (eventGroup) {
            "main" -> "Main"
            "verbose" -> "Verbose"
            else -> ""
        }

        // A copy is taken so that trackEvent can keep appending while the upload runs. An unknown
        // group gives an empty list, which the check below rejects.
        val dataList  = when (eventGroup) {
            "main" -> synchronized(this) { mainEvents?.let { ArrayList(it) } }
            "verbose" -> synchronized(this) { verboseEvents?.let { ArrayList(it) } }
            else -> arrayListOf<Map<String, Any>>()
        }

        // An empty batch reports failure at once, on the caller's thread, and makes no request.
        if (dataList != null && dataList.isEmpty()) {
            BIDLog.d(logTag, "Logs were not sent because they are empty.")
            onsuccess.invoke("send_log_failure")
            return
        }

        // A new scope is created for each call, so the upload is not cancelled with any caller
        // lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                withContext(Dispatchers.IO) {
                    // The maps become JSON objects, and their nested "properties" maps become
                    // nested objects.
                    val dataToSend = JSONArray(dataList).toString().toByteArray(Charsets.UTF_8)

                    // GZIP
                    val compressedData = ByteArrayOutputStream().use { baos ->
                        GZIPOutputStream(baos).use { gzipOS ->
                            gzipOS.write(dataToSend)
                        }
                        // The inner use has already closed the GZIP stream, which writes its
                        // trailer, so the bytes read here are a complete gzip payload.
                        baos.toByteArray()
                    }

                    val queryParams = listOf(
                        "strict=1",
                        "ip=1"
                    ).joinToString("&")
                    val apiUrl = URL("$endpoint?$queryParams")

                    val connection = (apiUrl.openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        connectTimeout = 30000
                        readTimeout = 30000
                        setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
                        setRequestProperty("Pragma", "no-cache")
                        setRequestProperty("Expires", "0")
                        setRequestProperty("accept", "application/json")
                        setRequestProperty("Content-Type", "application/json")
                        // The body is gzip bytes, while Content-Type still names the uncompressed
                        // JSON format.
                        setRequestProperty("Content-Encoding", "gzip")
                        doOutput = true
                    }

                    DataOutputStream(connection.outputStream).use { outputStream ->
                        outputStream.write(compressedData)
                        outputStream.flush()
                    }

                    // Reading the status code sends the request and waits for the response, within
                    // the 30-second read timeout.
                    val responseCode = connection.responseCode

                    // Only 200 counts as success; other 2xx codes take the failure branch.
                    val result = if (responseCode != HttpURLConnection.HTTP_OK) {
                        val errorMessage = when (responseCode) {
                            HttpURLConnection.HTTP_NOT_FOUND ->
                                "ERROR loading networks. pubid or bundleid mismatch"

                            HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_NOT_ACCEPTABLE, HttpURLConnection.HTTP_GATEWAY_TIMEOUT ->
                                "CONNECTION ERROR loading networks. HTTP $responseCode"

                            else ->
                                "ERROR loading networks. HTTP:$responseCode"
                        }
                        BIDLog.d(logTag, "Send $logTypeString logs FAILED. $errorMessage")
                        "send_log_failure"
                    } else {
                        // The lines are joined without line breaks; the body only decides which
                        // log message is written.
                        val responseBody = connection.inputStream.bufferedReader(Charsets.UTF_8)
                            .use { reader ->
                                buildString {
                                    var line: String? = reader.readLine()
                                    while (line != null) {
                                        append(line)
                                        line = reader.readLine()
                                    }
                                }
                            }

                        // An empty 200 body is logged as a failure, but it is still reported as
                        // "send_log_success".
                        if (responseBody.isEmpty()) {
                            BIDLog.d(logTag, "Send $logTypeString logs FAILED. Error: Unknown error")
                        } else {
                            BIDLog.d(logTag, "Send $logTypeString logs SUCCEEDED")
                        }
                        "send_log_success"
                    }
                    // The callback runs on an IO thread, before the sent events are removed.
                    onsuccess.invoke(result)

                    // The sent events are dropped after any finished request, whether it succeeded
                    // or not; the catch block below drops them too, so nothing is retried.
                    when (eventGroup) {
                        "main" -> synchronized(this@RenreriaAnalytics) { mainEvents?.removeAll(dataList.orEmpty()) }
                        "verbose" -> synchronized(this@RenreriaAnalytics) { verboseEvents?.removeAll(dataList.orEmpty()) }
                    }

                    // The local copy is cleared after the live buffer has been trimmed, so it is
                    // not used again.
                    dataList?.clear()
                    // The connection is disconnected only on this path; when an exception occurs,
                    // this line is skipped.
                    connection.disconnect()
                }

            } catch (e: Exception) {
                onsuccess.invoke("send_log_failure")
                // removeAll compares maps by equality. Every event carries a random $insert_id, so
                // only the copied events match.
                when (eventGroup) {
                    "main" -> synchronized(this@RenreriaAnalytics) { mainEvents?.removeAll(dataList.orEmpty()) }
                    "verbose" -> synchronized(this@RenreriaAnalytics) { verboseEvents?.removeAll(dataList.orEmpty()) }
                }
                dataList?.clear()

                // The exception message is logged after the callback has run and the batch has
                // been discarded.
                BIDLog.d(
                    logTag,
                    "Send $logTypeString logs FAILED. Error Http url connection. Error - ${e.localizedMessage}"
                )
            }
        }
    }

}
