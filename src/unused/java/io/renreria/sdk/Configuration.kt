/*
 * Holds four feature flags that start false and can only be switched on, never back off. Each
 * enable method pairs with a getter for the same flag.
 */
package io.renreria.sdk

class Configuration {
    private var testMode: Boolean = false
    private var logging: Boolean = false
    private var interstitialAds: Boolean = false
    private var rewardedAds: Boolean = false

    fun enableTestMode() { testMode = true }
    fun enableLogging() { logging = true }
    fun enableInterstitialAds() { interstitialAds = true }
    fun enableRewardedAds() { rewardedAds = true }
    fun testMode() = testMode
    fun logsEnabled() = logging
    fun interstitialEnabled() = interstitialAds
    fun rewardedEnabled() = rewardedAds

}
