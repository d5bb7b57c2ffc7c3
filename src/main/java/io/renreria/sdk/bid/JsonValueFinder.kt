package io.renreria.sdk.bid

import org.json.JSONArray
import org.json.JSONObject

internal object JsonValueFinder {

    /**
     * Finds the first value with the given key in the JSON object.
     * Nested objects and arrays are searched recursively.
     * Returns the value found, or null if the key is not found or the text is not JSON.
     */
    fun findValue(json: Any, key: String): Any? {
        // Input goes through toString(), so a top-level array or malformed text throws here and
        // yields null.
        try {
            return findKey(JSONObject(json.toString()), key)
        } catch (e: Exception) {
            return null
        }
    }

    fun findKey(node: Any?, key: String): Any? {
        if (node is JSONObject) {
            // A key at this level wins over matches inside nested children.
            if (node.has(key)) {
                // A JSON null comes back as JSONObject.NULL, not Kotlin null.
                return node.get(key)
            }
            for (name in node.keys()) {
                val child = node.get(name)
                val result = findKey(child, key)
                if (result != null) {
                    return result
                }
            }
        } else if (node is JSONArray) {
            for (i in 0 until node.length()) {
                val child = node.get(i)
                val result = findKey(child, key)
                if (result != null) {
                    return result
                }
            }
        }
        return null
    }
}
