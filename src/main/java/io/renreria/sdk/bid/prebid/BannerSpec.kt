/*
 * Collects banner settings in two JSON objects joined by toJson: format and api sit on the banner,
 * everything else under ext. A setter called again overwrites its earlier value.
 */
package io.renreria.sdk.bid.prebid

import org.json.JSONArray
import org.json.JSONObject

/**
 * The OpenRTB banner object of an impression; values with no banner field go into its ext.
 */
class BannerSpec {
    private val json = JSONObject()
    private val ext = JSONObject()

    fun setSizes(sizes: Set<AdSize>) {
        // Each size becomes {"w","h"} in format; an empty set sends an empty array.
        json.put("format", JSONArray(sizes.map { JSONObject().put("w", it.width).put("h", it.height) }))
    }

    fun setScreenSize(width: Int, height: Int) {
        ext.put("screen", JSONObject().put("w", width).put("h", height))
    }

    fun setPlacementType(type: Int) {
        ext.put("placementtype", type)
    }

    fun setContext(context: String) {
        ext.put("context", context)
    }

    fun setSecure(secure: Boolean) {
        ext.put("secure", if (secure) 1 else 0)
    }

    fun setMuted(muted: Boolean) {
        ext.put("muted", if (muted) 1 else 0)
    }

    fun setApi(api: IntArray) {
        json.put("api", JSONArray(api.toList()))
    }

    fun setProtocols(protocols: IntArray) {
        ext.put("protocols", JSONArray(protocols.toList()))
    }

    /**
     * The banner fields are copied by reparsing their text, then ext is added under "ext".
     */
    fun toJson(): JSONObject = JSONObject(json.toString()).put("ext", ext)
}
