/*
 * Keeps request-level settings and writes them into a new JSON object on each getJsonObject call;
 * ModelController adds the imp array to it.
 */
package io.renreria.sdk.bid.prebid.rendering.models.openrtb

import io.renreria.sdk.bid.prebid.rendering.models.openrtb.bidRequests.BidRequestFlags
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * The request-wide part of an OpenRTB 2.5 bid request; the impression comes from the ad unit's
 * config.
 */
class OpenRtbRequest {
    private val app = App()
    private var flags = BidRequestFlags()
    private var test: Boolean? = null
    private var currencies: List<String> = emptyList()

    /**
     * The App is returned itself, so callers set bundle on it directly.
     */
    fun app(): App = app

    fun setFlags(flags: BidRequestFlags) {
        this.flags = flags
    }

    fun setTest(test: Boolean?) {
        this.test = test
    }

    fun setCurrencies(currencies: ArrayList<String>) {
        this.currencies = currencies
    }

    /**
     * Each call draws a new UUID, so two calls give different ids; a null test flag sends 0 and a
     * null bundle is left out.
     */
    fun getJsonObject(): JSONObject = JSONObject()
        .put("id", UUID.randomUUID().toString())
        .put("app", JSONObject().putOpt("bundle", app.bundle))
        .put("regs", JSONObject().put("coppa", flags.coppa))
        .put("test", if (test == true) 1 else 0)
        .put("cur", JSONArray(currencies))

    class App {
        var bundle: String? = null
    }
}
