/*
 * Holds one process-wide consent value, which stays null until the app assigns it.
 */
package io.renreria.sdk

/** The user's consent that the app sets before start; the SDK hands it to each network adapter. */
class BIDConsent {
    companion object {
        @JvmStatic
        var currentConsent: BIDConsent? = null
    }
}
