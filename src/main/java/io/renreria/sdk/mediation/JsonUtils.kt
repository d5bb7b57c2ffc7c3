/*
 * Both readers check isNull first, true for an absent key and for JSON null, and turn a type
 * mismatch into null, so callers never see JSONException.
 */
package io.renreria.sdk.mediation

import org.json.JSONException
import org.json.JSONObject

/**
 * Lenient readers for configuration values that may come as text or as numbers.
 */
object JsonUtils {

    /**
     * A missing key or JSON null gives null. A numeric string is parsed, e.g. "12" gives 12; a
     * non-numeric one gives null instead of throwing.
     */
    fun getInt(json: JSONObject, key: String): Int? {
        if (json.isNull(key)) return null

        return try {
            // A number with a fraction is accepted too; 12.7 gives 12.
            json.getInt(key)
        } catch (ex: JSONException) {
            null
        }
    }

    /**
     * A missing key or JSON null gives null. A number comes back as text.
     */
    fun getString(json: JSONObject, key: String): String? {
        if (json.isNull(key)) return null

        return try {
            json.getString(key)
        } catch (ex: JSONException) {
            null
        }
    }
}
