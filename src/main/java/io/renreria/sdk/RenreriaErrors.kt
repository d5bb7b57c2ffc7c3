/*
 * Holds shared error objects for SDK failure cases, each built once in the companion object so
 * every use refers to the same instance.
 */
package io.renreria.sdk

class RenreriaErrors {

    companion object {
        /**
         * Because each value is built once, its stack trace is the one captured when the companion
         * initialises, not where it is later reported.
         */
        val requestAlreadyUsedError = Error("Request already used")
        val loadAlreadyStartedError = Error("Load ad already Started")
        val alreadyShownError = Error("Already shown")
        val ignoreFullscreenLoadError = Error("IGNORE load Fullscreen ad. Another ad is already loading")
        val interstitialTimeoutError = Error("FAILED to load Interstitial ad with timeout")
        val delegateProtocolError = Error("Delegate does not confirm to the protocol required")
        val adNotReadyError = Error("ERROR Ad not ready")
        val adTagNullError = Error("ERROR creating fullscreen adapter. adTag cannot be null")
        val applovinPointerNullError = Error("ERROR applovin SDK pointer cannot be null")
        /**
         * Unlike the other values this is an Exception, not an Error, so a catch of Exception
         * covers only this one.
         */
        val unknownNetworkIdException = Exception("ERROR unknown network id")
        val activityUnavailableError = Error("ERROR activity unavailable to load ads. Make sure that loadDelegate is not null")
        val addTagNotSetError = Error("Error set addTag. Set SDK key first")
    }
}
