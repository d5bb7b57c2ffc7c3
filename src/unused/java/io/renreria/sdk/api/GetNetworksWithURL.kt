/*
 * Downloads a JSON network configuration for one publisher id and package name and turns it into
 * NetworkSettings objects. get() runs a blocking HTTP GET and returns the whole body as one
 * string, or an empty string when the request fails. parseJsonResponse parses that string and
 * reports the result synchronously through its completion callback, which carries only the
 * NetworkSettings list. The JSONObject extensions at the end read keys leniently, accepting
 * numbers stored as strings and returning null instead of throwing.
 */
package io.renreria.sdk.api

import io.renreria.sdk.BIDLog
import io.renreria.sdk.adapters.NetworkSettings
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

class GetNetworksWithURL(val packageName: String, val pubid: String) {
    val TAG = "GetNetworksWithURL"

    /**
     * Blocks on network I/O, so on Android it has to run off the main thread; its result is the
     * input for parseJsonResponse.
     */
    fun get(): String {
        // With pubid "42" and packageName "com.example.app" the path ends in
        // "42/com.example.app-android.json".
        val url = URL("https://api.renreria.io/v2.0/networks/${pubid}/${packageName}-android.json")

        val connection = url.openConnection() as HttpURLConnection

        return try {
            connection.requestMethod = "GET"

            // Reading responseCode sends the request; any status other than 200 leaves response
            // empty and only logs the code and message.
            val responseCode = connection.responseCode
            var response = ""

            if (responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream = connection.inputStream
                val reader = BufferedReader(InputStreamReader(inputStream))
                val stringBuilder = StringBuilder()
                var line: String?

                while (reader.readLine().also { line = it } != null) {
                    stringBuilder.append(line)
                }

                reader.close()

                response = stringBuilder.toString()
            } else BIDLog.d(TAG, "ERROR performing request: $responseCode - ${connection.responseMessage}")

            connection.disconnect()

            response
        } catch (e: Exception) {
            BIDLog.d(TAG, "ERROR failed to perform HTTPS request. :" + e.message)

            ""
        }
    }

    /**
     * Calls completion with true and the list on success, or with false and an Error built from
     * the exception message when anything in the try block throws, including invalid JSON.
     */
    fun parseJsonResponse(jsonResponse: String, completion: (Boolean, Error?, ArrayList<NetworkSettings>?) -> Unit) {
        val networks = mutableListOf<Network>()
        val arrayNetworkSettings = ArrayList<NetworkSettings>()
        // These two lists are reused for every network and cleared at the start of each pass.
        val arrayI = ArrayList<AdTagParameters>()
        val arrayR = ArrayList<AdTagParameters>()

        try {
            val jsonObject = JSONObject(jsonResponse)
            val network = jsonObject.optJSONArray("networks");

            // A response without a "networks" array skips this loop and still succeeds with an
            // empty list.
            if (network != null) for (i in 0 until network.length()) {
                val networkObject = network.getJSONObject(i)

                val name = networkObject.optStringOrNull("name")
                val slug = networkObject.optStringOrNull("slug")
                val uid = networkObject.optIntOrNull("uid")

                val creds = networkObject.optJSONObject("creds")

                //account
                val account = creds?.optJSONObject("a")?.optStringOrNull("uid")

                // "i" may hold a single object or an array of objects
                val isIAdTagParamArray = creds?.opt("i").toString().contains("[")
                // When creds or its "i" key is missing, the text tested above is "null", so the
                // single-object branch runs and adds one AdTagParameters with null tag and ecpm.
                arrayI.clear()
                if (!isIAdTagParamArray) {
                    // The bid value sits one level down, so {"ecpm": {"value": 1.5}} yields 1.5; a
                    // quoted "1.5" is converted too.
                    val iEcpm = creds?.optJSONObject("i")?.optJSONObject("ecpm")?.optDoubleOrNull("value")
                    val iTag = creds?.optJSONObject("i")?.optStringOrNull("tag")

                    arrayI.add(AdTagParameters(iTag, iEcpm))
                } else {
                    val array = creds?.optJSONArray("i")

                    if (array != null) for (l in 0 until array.length()) {
                        // optJSONObject returns null for an element that is not an object, and the
                        // calls that follow then throw, which sends the whole parse to the failure
                        // callback.
                        val listObject = array.optJSONObject(l)
                        val iEcpm = listObject.optJSONObject("ecpm")?.optDoubleOrNull("value")
                        val iTag = listObject.optStringOrNull("tag")

                        arrayI.add(AdTagParameters(iTag, iEcpm))
                    }
                }

                // "r" may hold a single object or an array of objects
                val isRAdTagParamArray = creds?.opt("r").toString().contains("[")
                // Same rules as for "i": a missing "r" gives one empty entry, and an array gives
                // one entry per element.
                arrayR.clear()
                if (!isRAdTagParamArray) {
                    val rEcpm = creds?.optJSONObject("r")?.optJSONObject("ecpm")?.optDoubleOrNull("value")
                    val rTag = creds?.optJSONObject("r")?.optStringOrNull("tag")

                    arrayR.add(AdTagParameters(rTag, rEcpm))
                } else {
                    val array = creds?.optJSONArray("r")

                    if (array != null) for (r in 0 until array.length()) {
                        val listObject = array.optJSONObject(r)
                        val rEcpm = listObject.optJSONObject("ecpm")?.optDoubleOrNull("value")
                        val rTag = listObject.optStringOrNull("tag")

                        arrayR.add(AdTagParameters(rTag, rEcpm))
                    }
                }

                // uid, name and slug stay null when absent or unparseable; uid also accepts a
                // numeric string such as "7".
                val credsParsed = Creds(A(account), I(arrayI), Rr(arrayR))
                val networkParsed = Network(name, slug, uid, credsParsed)
                val networkSettings = NetworkSettings()

                networkSettings.uid = networkParsed.uid
                networkSettings.accountId = networkParsed.creds?.a?.uid

                // Each tag list is a new ArrayList filled by addAll, so clearing the reused arrays
                // on the next pass does not empty these.
                networkParsed.creds?.let { networkItem ->
                    networkSettings.iTagParam = ArrayList()
                    networkItem.i?.let {
                        it.params?.let { params -> networkSettings.iTagParam!!.addAll(params) }
                    }
                }
                networkParsed.creds?.let { networkItem ->
                    networkSettings.rTagParam = ArrayList()
                    networkItem.rr?.let {
                        it.params?.let { params -> networkSettings.rTagParam!!.addAll(params) }
                    }
                }

                //NETWORK_SETTINGS
                networkSettings.name = networkParsed.name
                networkSettings.slug = networkParsed.slug

                arrayNetworkSettings.add(networkSettings)
                networks.add(networkParsed)
            }

            val update = jsonObject.optJSONObject("update")
            val updatePayloadLink = update?.optStringOrNull("link")
            // The keys "update.interval" and "reset.interval" are literal names containing a dot,
            // not nested paths.
            val updatePayloadInterval = update?.optIntOrNull("update.interval")
            val updatePayloadReset = update?.optIntOrNull("reset.interval")
            val updatePayload = Update(updatePayloadLink, updatePayloadInterval, updatePayloadReset)

            val trackers = jsonObject.optJSONArray("trackers");
            val arraTrackers = ArrayList<Tracker>()
            if (trackers != null) for (i in 0 until trackers.length()) {
                val trackerObject = trackers.optJSONObject(i)
                val events = trackerObject.optJSONObject("events")
                val eventsMain = events?.optJSONObject("main")
                val eventsVerbose = events?.optJSONObject("verbose")

                val trackerObjectUid = trackerObject.optIntOrNull("uid")
                val trackerObjectSlug = trackerObject.optStringOrNull("slug")
                val trackerObjectToken = trackerObject.optStringOrNull("token")

                val verbose = eventsVerbose?.let {
                    // deviceids is kept as the raw JSONArray; rate accepts 5 or "5".
                    Verbose(eventsVerbose.optJSONArray("deviceids"), eventsVerbose.optIntOrNull("rate"))
                }
                val eventsModel = Events(eventsMain, verbose)
                val trackerObjectModel = Tracker(eventsModel, trackerObjectUid, trackerObjectSlug, trackerObjectToken)

                arraTrackers.add(trackerObjectModel)
            }

            completion(true, null, arrayNetworkSettings)
        } catch (e: Exception) {
            completion(false, Error(e.message), null)
        }
    }

}

/**
 * Tries the value as a string, then as an int, then as a double, and returns the first that reads;
 * a missing key or JSON null gives null rather than the text "null".
 */
fun JSONObject.optStringOrNull(key: String): String? {
    if (this.isNull(key)) return null

    this.implOptStringOrNull(key)?.let { return it }
    this.implOptIntOrNull(key)?.let { return it.toString() }
    this.implOptDoubleOrNull(key)?.let { return it.toString() }

    return null
}

/**
 * A numeric value is read directly; a string that getInt rejects falls back to toInt, and text
 * such as "abc" gives null.
 */
fun JSONObject.optIntOrNull(key: String): Int? {
    if (this.isNull(key)) return null

    this.implOptIntOrNull(key)?.let { return it }
    this.implOptStringOrNull(key)?.let {
        return try {
            it.toInt()
        } catch (exception: NumberFormatException) {
            null
        }
    }

    return null
}

fun JSONObject.optDoubleOrNull(key: String): Double? {
    if (this.isNull(key)) return null

    this.implOptDoubleOrNull(key)?.let { return it }
    this.implOptStringOrNull(key)?.let {
        return try {
            it.toDouble()
        } catch (exception: NumberFormatException) {
            null
        }
    }

    return null
}

/**
 * Turns the JSONException thrown for a missing key or an unconvertible value into null; the three
 * impl helpers differ only in the getter they call.
 */
fun JSONObject.implOptStringOrNull(key: String): String? {
    return try {
        this.getString(key)
    } catch (ex: JSONException) {
        null
    }
}

fun JSONObject.implOptIntOrNull(key: String): Int? {
    return try {
        this.getInt(key)
    } catch (ex: JSONException) {
        null
    }
}

fun JSONObject.implOptDoubleOrNull(key: String): Double? {
    return try {
        this.getDouble(key)
    } catch (ex: JSONException) {
        null
    }
}
