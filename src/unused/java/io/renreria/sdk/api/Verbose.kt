/*
 * Holds a raw JSON array of device ids and an integer rate, both nullable.
 */
package io.renreria.sdk.api

import org.json.JSONArray

data class Verbose (
        val deviceids: JSONArray?,
        val rate: Int?
)
