/*
 * Process-wide bidding state: the bid server address, the chosen network and whether initialize
 * succeeded, which depends only on bidServerUrl being set.
 */
package io.renreria.sdk.bid.prebid

import android.content.Context
import io.renreria.sdk.bid.prebid.api.data.InitStatus
import io.renreria.sdk.utils.dispatch_main

object PrebidSdk {
    /**
     * The bid server that bid requests are posted to. Without it initialization fails.
     */
    @JvmStatic
    var bidServerUrl: String? = null

    private var initialized = false
    private var adNetwork: AdNetwork? = null

    fun setAdNetwork(adNetwork: AdNetwork) {
        this.adNetwork = adNetwork
    }

    fun isInitialized(): Boolean = initialized

    /**
     * The callback runs on a later main-thread turn.
     */
    fun initialize(context: Context?, callback: (InitStatus) -> Unit) {
        // Each call decides anew, so a later call with bidServerUrl null turns initialized back to
        // false.
        initialized = bidServerUrl != null
        val status = if (initialized) InitStatus.SUCCEEDED else InitStatus.FAILED
        dispatch_main { callback(status) }
    }
}
