/*
 * Collects shared Error instances as companion-object values, so every use of one name yields the
 * same object. An extension function builds a new Error from a message.
 */
package io.renreria.sdk

class Errors {
    companion object {
        val requestAlreadyUsed = Error("Request already used")
        val loadAdAlreadyStarted = Error("Load ad already Started")
        val alreadyShown = Error("Already shown")
        val anotherAdAlreadyLoading = Error("IGNORE load Fullscreen ad. Another ad is already loading")
        val loadTimedOut = Error("FAILED to load Interstitial ad with timeout")
        val invalidDelegate = Error("Delegate does not confirm to the protocol required")
        val notReady = Error("ERROR Ad not ready")
        val adTagIsNull = Error("ERROR creating fullscreen adapter. adTag cannot be null")
        val applovinSDKPointerIsNull = Error("ERROR applovin SDK pointer cannot be null")
        val unknownNetworkId = Error("ERROR unknown network id")
        val activityUnavailiableForLoadAds = Error("ERROR activity unavailable to load ads. Make sure that loadDelegate is not null")
    }
}

/**
 * As an extension, it needs an existing Error receiver, which it ignores, and it returns a fresh
 * Error on each call.
 */
fun Error.constructor(message: String): Error = Error(message)
