/*
 * Maps network names to fixed numeric ids. No entry uses 5 or 17, and every entry passes a number
 * even though the property is nullable. Of these ids, BidMethodRegistry.registerNetwork handles
 * only 4, 13, 15, 16, 18 and 19.
 */
package io.renreria.sdk

/** The networks an app can name in BIDConfiguration.setSDKKey and setAdTag, with the SDK's ids. */
enum class BIDNetworkId(val currentNetworkId: Int?) {
    applovin(1),
    max(2),
    unity(3),
    liftoff(4),
    chartboost(6),
    admob(7),
    startio(8),
    digitalTurbine(9),
    facebook(10),
    myTarget(11),
    yandex(12),
    bigoAds(13),
    ironSource(14),
    mintegral(15),
    inMobi(16),
    smaato(18),
    pangle(19)
}
