/*
 * Protocol and API framework codes; VideoParameters sends each constant's value, not its name.
 */
package io.renreria.sdk.bid.prebid

/**
 * OpenRTB 2.5 codes for video requests.
 */
class VastSpec {
    enum class Protocol(val value: Int) {
        PROTOCOL_3(3),
        PROTOCOL_6(6)
    }

    enum class ApiFramework(val value: Int) {
        API_2(2),
        API_3(3),
        API_4(4),
        API_5(5)
    }
}
