/*
 * Ad network contract: identity, readiness, and a timed load answering network, price or error.
 */
package io.renreria.sdk.mediation

import android.app.Activity

interface Loadable {
    fun uid(): Int
    fun name(): String
    fun slug(): String
    fun isAdReady(): Boolean
    fun loadAd(timeout: Double, activitySource: () -> Activity, completion: (network: Any?, price: String?, error: Error?) -> Unit)
}
