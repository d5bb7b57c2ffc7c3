/*
 * Pairs a tracker's raw main events object with parsed Verbose data.
 */
package io.renreria.sdk.api

import org.json.JSONObject

data class Events(
    val main: JSONObject?,
    val verbose: Verbose?
)
