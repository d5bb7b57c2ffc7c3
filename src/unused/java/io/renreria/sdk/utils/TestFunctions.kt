/*
 * Forwards start and the load and show calls for interstitial, rewarded and banner ads to the
 * given Platform, and builds a greeting from its name.
 */
package io.renreria.sdk.utils

class TestFunctions(val platform: Platform) {
    fun greet(): String {
        return "++Hello, ${platform.name}!"
    }

    fun start() {
        return platform.start()
    }

    fun loadInterstitial() {
        platform.loadInterstitial()
    }

    fun showInterstitial() {
        platform.showInterstitial()
    }

    fun loadRewarded() {
        platform.loadRewarded()
    }

    fun showRewarded() {
        platform.showRewarded()
    }

    fun loadBanner() {
        platform.loadBanner()
    }

    fun showBanner() {
        platform.showBanner()
    }

}
