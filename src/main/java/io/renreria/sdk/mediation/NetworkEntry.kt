package io.renreria.sdk.mediation

import org.json.JSONObject

/**
 * One network of the configuration response, wrapped under a "network" key, with its id.
 */
class NetworkEntry(val json: JSONObject, val networkId: Int)
