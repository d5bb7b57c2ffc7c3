/*
 * Holds one shared error object per failure case of the ad SDK. Each is built once, when the
 * companion object is first used, and the same instance comes back on every access.
 */
package io.renreria.sdk

class AdErrors {

    companion object {
        /**
         * Each value is a single Throwable made at init, so its stack trace shows that init and
         * not the place where it is later reported or thrown.
         */
        val requestAlreadyUsed = Error("Request already used")
        val loadAlreadyStarted = Error("Load ad already Started")
        val alreadyShown = Error("Already shown")
        val loadIgnored = Error("IGNORE load Fullscreen ad. Another ad is already loading")
        val loadTimeout = Error("FAILED to load ad with timeout")
        val delegateNotConforming = Error("Delegate does not confirm to the protocol required")
        val adNotReady = Error("ERROR Ad not ready")
        val adTagMissing = Error("ERROR creating fullscreen adapter. adTag cannot be null")
        val applovinSdkMissing = Error("ERROR applovin SDK pointer cannot be null")
        /**
         * This is the only entry made as an Exception instead of an Error, so code that catches
         * Error will not catch it.
         */
        val unknownNetworkId = Exception("ERROR unknown network id")
        val activityUnavailable = Error("ERROR activity unavailable to load ads. Make sure that loadDelegate is not null")
        val addTagNotSet = Error("Error set addTag. Set SDK key first")
        val ignoredByRate = Error("Ad network ignored by use rate")
        val instanceBusy = Error("Instance is busy")
    }
}
