/*
 * Builds the video object around its mime list; each setter overwrites one key, and toJson returns
 * a copy that later setters leave unchanged.
 */
package io.renreria.sdk.bid.prebid

import org.json.JSONArray
import org.json.JSONObject

/**
 * The OpenRTB video object of an impression.
 */
class VideoParameters(mimeTypes: List<String>) {
    private val json = JSONObject().put("mimes", JSONArray(mimeTypes))

    fun setMinDuration(seconds: Int) {
        json.put("minduration", seconds)
    }

    fun setMaxDuration(seconds: Int) {
        json.put("maxduration", seconds)
    }

    fun setMinBitrate(kbps: Int) {
        json.put("minbitrate", kbps)
    }

    fun setMaxBitrate(kbps: Int) {
        json.put("maxbitrate", kbps)
    }

    fun setLinearity(linearity: Int) {
        json.put("linearity", linearity)
    }

    fun setPlayerSize(size: AdSize) {
        json.put("w", size.width).put("h", size.height)
    }

    fun setSkip(skip: Int) {
        json.put("skip", skip)
    }

    fun setApi(api: List<VastSpec.ApiFramework>) {
        // Constants go out as numbers: [API_2, API_5] becomes [2, 5], in list order.
        json.put("api", JSONArray(api.map { it.value }))
    }

    fun setProtocols(protocols: List<VastSpec.Protocol>) {
        // An empty list writes an empty array rather than leaving the key out.
        json.put("protocols", JSONArray(protocols.map { it.value }))
    }

    fun toJson(): JSONObject = JSONObject(json.toString())
}
