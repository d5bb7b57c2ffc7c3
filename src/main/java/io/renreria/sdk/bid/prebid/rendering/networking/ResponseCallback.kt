/*
 * onResponse gets only the body; onError gets a status message and onException the thrown
 * exception.
 */
package io.renreria.sdk.bid.prebid.rendering.networking

/**
 * Exactly one method is called per request, on the main thread; time is the request's duration in
 * milliseconds.
 */
interface ResponseCallback {
    fun onResponse(response: NetworkTask.BidResponse)
    fun onError(msg: String, time: Long)
    fun onException(e: Exception, time: Long)
}
