/*
 * Runs one GET per request call and hands body, status code and error to the completion together.
 * A fresh IO-dispatcher coroutine does the network work; the status is kept as soon as the server
 * answers, the body is read only for 200, and everything else becomes an error.
 */
package io.renreria.sdk.api

import io.renreria.sdk.BIDLog
import io.renreria.sdk.utils.dispatch_main
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Fetches the networks configuration. The request runs off the main thread, and the completion is
 * called on the main thread.
 */
class ConfigApiClient {
    val TAG = "ConfigApiClient"

    /**
     * The completion gets the body only on HTTP 200, the status code whenever a response came, and
     * an error for any other status or when the request failed.
     */
    fun request(urlString: String, completion: (String?, Int?, Error?) -> Unit) {
        // The scope is made per call and not kept, so a started request cannot be cancelled from
        // outside.
        CoroutineScope(Dispatchers.IO).launch {
            var response: String? = null
            var statusCode: Int? = null
            var error: Error? = null
            try {
                val url = URL(urlString)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"

                // Reading responseCode sends the request and waits; an unreachable host throws
                // here, so statusCode stays null.
                val responseCode = connection.responseCode
                statusCode = responseCode

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val inputStream = connection.inputStream
                    // readLine() drops line terminators, so the body comes back as one joined line.
                    // JSON parsing does not depend on them.
                    val reader = BufferedReader(InputStreamReader(inputStream))
                    val stringBuilder = StringBuilder()
                    var line: String?

                    while (reader.readLine().also { line = it } != null) {
                        stringBuilder.append(line)
                    }

                    reader.close()

                    response = stringBuilder.toString()
                } else {
                    BIDLog.d(TAG, "ERROR performing request: $responseCode - ${connection.responseMessage}")
                    error = Error("$responseCode - ${connection.responseMessage}")
                }

                connection.disconnect()
            } catch (e: Exception) {
                BIDLog.d(TAG, "ERROR failed to perform HTTPS request. :" + e.message)
                // A failure after the status was read, such as while reading the body, yields both
                // a status and an error.
                error = Error(e.message)
            }
            // Example: a 404 gives a null body, status 404 and an error "404 - " followed by the
            // server's reason text.
            dispatch_main { completion(response, statusCode, error) }
        }
    }
}
