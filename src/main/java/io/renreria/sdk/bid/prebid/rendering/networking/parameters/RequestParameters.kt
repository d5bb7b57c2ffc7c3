/*
 * Holds the OpenRtbRequest ModelController reads; a default empty request is used until setRequest
 * replaces it.
 */
package io.renreria.sdk.bid.prebid.rendering.networking.parameters

import io.renreria.sdk.bid.prebid.rendering.models.openrtb.OpenRtbRequest

class RequestParameters {
    private var request: OpenRtbRequest = OpenRtbRequest()

    fun setRequest(request: OpenRtbRequest) {
        this.request = request
    }

    fun getRequest(): OpenRtbRequest = request
}
