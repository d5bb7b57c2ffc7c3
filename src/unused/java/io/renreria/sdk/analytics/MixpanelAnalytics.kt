/*
 * Buffers analytics events in memory and uploads them in batches to a Mixpanel track endpoint.
 * trackEvent adds app, device and user fields to each event and appends it to one of two lists
 * chosen by the group name, "main" or "verbose". sendLogs copies the chosen list under the
 * object's lock, serialises the copy as a gzip-compressed JSON array, POSTs it on an IO coroutine
 * and reports a status string through the callback. Both lists are shared between callers and that
 * coroutine, so they are only changed inside synchronized blocks on this object.
 */
package io.renreria.sdk.analytics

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

class MixpanelAnalytics(
    mode: Int,
    token: String,
    trackUrl: String?,
    secret: String?,
    networks: Set<Network>?
) : AnalyticsBase(
    mode = mode,
    appToken = token,
    trackUrl = trackUrl,
    secret = secret,
    networks = networks
) {

    /**
     * A null or empty constructor value is replaced by the public default endpoint, so sendLogs
     * always has a URL to build on. Inside the class this property hides the constructor parameter
     * of the same name.
     */
    val trackUrl: String = if (trackUrl.isNullOrEmpty()) {
        "https://api.mixpanel.com/track/"
    } else {
        trackUrl
    }

    val logTag = "BIDMixpanelAPI"

    @Volatile
    private var mainLogs: ArrayList<Map<String, Any?>>? = null

    /**
     * Holds events for the "verbose" group, in the same way as mainLogs.
     */
    @Volatile
    private var verboseLogs: ArrayList<Map<String, Any?>>? = null

    override fun trackEvent(name: String?, eventGroup: String, properties: Map<String, Any?>?) {
        val st = BIDConfiguration.getContext()
        // An event with a null or empty name is logged and dropped, so nothing is queued.
        if (name.isNullOrEmpty()) {
            BIDLog.d(logTag, "Unsupported event name: $name")
            return
        }
        // Caller properties go in first and the SDK fields are put after them. A caller key such
        // as "time" or "token" is therefore overwritten by the SDK value.
        val props = mutableMapOf<String, Any?>()
        properties?.let { props.putAll(it) }

        // A stored user id takes priority over the device id for both distinct_id and $device_id.
        // With no context, no user id is looked up.
        val spUserId =
            if (st != null) AppInfo.getUserId(st) else null

        // Several values call toString on a nullable result, so with no context the build number,
        // version and screen sizes are sent as the text "null". time is in whole seconds:
        // 1700000000123 ms becomes 1700000000. Each event gets a fresh random UUID as $insert_id.
        val prop: MutableMap<String, Any?> = mutableMapOf(
            "token" to getToken(),
            "\$app_build_number" to (st?.let { AppInfo.getBuildNumber(it) }).toString(),
            "\$app_version_string" to (st?.let { AppInfo.getVersionName(it) }).toString(),
            "\$os" to "Android",
            "\$os_version" to Build.VERSION.RELEASE,
            "\$screen_width" to st?.let { ScreenUtils.getDisplayMetrics(it)?.widthPixels }
                .toString(),
            "\$screen_height" to st?.let { ScreenUtils.getDisplayMetrics(it)?.heightPixels }
                .toString(),
            "\$manufacturer" to Build.MANUFACTURER.toString(),
            "\$model" to Build.MODEL,
            "distinct_id" to (spUserId ?: getDeviceId()).toString(), // user id or device id
            "\$insert_id" to UUID.randomUUID().toString(),
            "\$device_id" to (spUserId ?: getDeviceId()).toString(), // user id or device id
            "time" to System.currentTimeMillis() / 1000
        )
        props.putAll(prop)

        val map: Map<String, Any?> = mapOf(
            "event" to name,
            "properties" to props
        )

        // Any other group name matches neither branch, and the built event is discarded.
        when (eventGroup) {
            "main" -> synchronized(this) {
                // The list is created on first use. An empty list is also swapped for a new one,
                // which loses nothing.
                if (mainLogs.isNullOrEmpty()) mainLogs = arrayListOf()
                mainLogs?.add(map)
            }

            "verbose" -> synchronized(this) {
                if (verboseLogs.isNullOrEmpty()) verboseLogs = arrayListOf()
                verboseLogs?.add(map)
            }
        }
    }

    override fun sendLogs(eventGroup: String, onsuccess: (String) -> Unit) {
        var eventName = ""
        // The chosen list is copied under the lock so the upload works on a fixed snapshot while
        // trackEvent keeps appending to the live list. An unknown group gives an empty list.
        val logsForSend = when (eventGroup) {
            "main" -> {
                eventName = "Main"
                synchronized(this) { mainLogs?.let { ArrayList(it) } }
            }

            "verbose" -> {
                eventName = "Verbose"
                synchronized(this) { verboseLogs?.let { ArrayList(it) } }
            }

            else -> arrayListOf()
        }

        // An empty snapshot or an unknown group reports failure at once, without opening a
        // connection.
        if (logsForSend.isNullOrEmpty()) {
            BIDLog.d(logTag, "Logs were not sent because they are empty.")
            onsuccess("send_log_failure")
            return
        }
        // The upload runs on a background IO thread, so sendLogs returns before it finishes and
        // onsuccess is called from that thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                withContext(Dispatchers.IO) {
                    val jsonArray = JSONArray(logsForSend)
                    val jsonString = jsonArray.toString()
                    val bytesBuffer =
                        jsonString.toByteArray(charset = kotlin.text.Charsets.UTF_8)
                    val bos = ByteArrayOutputStream()
                    // use closes the GZIP stream before bos is read, which writes the gzip
                    // trailer. Reading bos earlier would give truncated data.
                    GZIPOutputStream(bos).use {
                        it.write(bytesBuffer)
                    }
                    val compressedData = bos.toByteArray()

                    // The query parameters follow a literal "?", so trackUrl is expected to have
                    // no query string of its own.
                    val url = "$trackUrl?" + listOf(
                        "strict=1",
                        "ip=1"
                    ).joinToString("&")

                    val mURL =
                        URL(url)
                    val urlConnection = mURL.openConnection() as HttpURLConnection
                    urlConnection.run {
                        requestMethod = "POST"
                        connectTimeout = 30000
                        readTimeout = 30000

                        setRequestProperty(
                            "Cache-Control",
                            "no-cache, no-store, must-revalidate"
                        )// HTTP 1.1
                        setRequestProperty("Pragma", "no-cache") // HTTP 1.0
                        setRequestProperty("Expires", "0")
                        setRequestProperty("accept", "application/json")
                        setRequestProperty(
                            "Content-Type",
                            "application/json"
                        )
                        // This header tells the server that the body is gzip-compressed, matching
                        // what was written above.
                        setRequestProperty(
                            "Content-Encoding",
                            "gzip"
                        )
                        doOutput = true

                        DataOutputStream(outputStream).use { dos ->
                            dos.write(compressedData)
                            dos.flush()
                        }

                        // Reading responseCode sends the request if needed and waits for the
                        // status line, within the 30 second connect and read timeouts.
                        val httpStatusCode = responseCode

                        when (httpStatusCode) {
                            HttpURLConnection.HTTP_NOT_FOUND -> {
                                BIDLog.d(
                                    logTag,
                                    "Send $eventName logs FAILED. " +
                                            "ERROR loading networks. " +
                                            "pubid or bundleid mismatch"
                                )
                                onsuccess("send_log_failure")
                            }

                            HttpURLConnection.HTTP_FORBIDDEN,
                            HttpURLConnection.HTTP_NOT_ACCEPTABLE,
                            HttpURLConnection.HTTP_GATEWAY_TIMEOUT -> {
                                BIDLog.d(
                                    logTag,
                                    "Send $eventName logs FAILED. " +
                                            "CONNECTION ERROR loading networks. " +
                                            "HTTP $httpStatusCode"
                                )
                                onsuccess("send_log_failure")
                            }

                            HttpURLConnection.HTTP_OK -> {
                                val response = inputStream.bufferedReader(kotlin.text.Charsets.UTF_8)
                                    .useLines { it.fold("") { some, text -> "$some$text" } }
                                // Any 200 counts as success for the callback. The response body
                                // only changes the log text, and an empty body is logged as a
                                // failure.
                                onsuccess("send_log_success")
                                BIDLog.d(
                                    logTag,
                                    if ((response.isNotEmpty())) "Send $eventName logs SUCCEEDED" else "Send $eventName logs FAILED. Error: Unknown error"
                                )
                            }

                            else -> {
                                BIDLog.d(
                                    logTag,
                                    "Send $eventName logs FAILED. ERROR loading networks. HTTP" +
                                            ":$httpStatusCode"
                                )
                                onsuccess("send_log_failure")
                            }
                        }
                    }
                    // The sent events are removed whatever the status code, so a batch that fails
                    // is not sent again.
                    when (eventGroup) {
                        "main" -> synchronized(this@MixpanelAnalytics) { mainLogs?.removeAll(logsForSend.orEmpty()) }
                        "verbose" -> {
                            // Only entries equal to ones in the snapshot are removed, so events
                            // queued while the upload ran stay for the next call. The main branch
                            // works the same way.
                            synchronized(this@MixpanelAnalytics) { verboseLogs?.removeAll(logsForSend.orEmpty()) }
                        }
                    }
                    // Only the local copy is cleared here, because the live lists were already
                    // trimmed above.
                    logsForSend?.clear()
                    urlConnection.disconnect()
                }
            } catch (e: Exception) {
                // Any exception while building the URL, sending or reading the response ends up
                // here and reports failure.
                onsuccess("send_log_failure")
                // The sent events are also removed after an exception, so they are lost.
                when (eventGroup) {
                    "main" -> synchronized(this@MixpanelAnalytics) { mainLogs?.removeAll(logsForSend.orEmpty()) }
                    "verbose" -> synchronized(this@MixpanelAnalytics) { verboseLogs?.removeAll(logsForSend.orEmpty()) }
                }
                logsForSend?.clear()
                // If localizedMessage is null, the string template logs the text "null".
                BIDLog.d(
                    logTag,
                    "Send $eventName logs FAILED. Error Http url connection. Error - " +
                            "${e.localizedMessage}"
                )
            }
        }
    }
}
