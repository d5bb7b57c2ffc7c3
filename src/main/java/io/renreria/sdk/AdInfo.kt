/*
 * Describes one ad: boolean checks report which AdFormat it holds, and the session ids, network
 * id, tag, waterfall id and revenue fields can only be set from within the module while callers
 * read them.
 */
package io.renreria.sdk

/**
 * Class used for accessing single ad information.
 */
class AdInfo(val adFormat: AdFormat?) {

    /**
     * Each format check is false when adFormat is null.
     */
    val isInterstitial: Boolean
        get() {
            return this.adFormat == AdFormat.interstitial
        }

    val isRewarded: Boolean
        get() {
            return this.adFormat == AdFormat.rewarded
        }

    val isBanner320x50: Boolean
        get() {
            return this.adFormat == AdFormat.banner_320x50
        }

    val isBanner300x250: Boolean
        get() {
            return this.adFormat == AdFormat.banner_300x250
        }

    internal var ad: Any? = null
    var showSessionId: String? = null
        internal set
    var networkId: Int = 0
        internal set
    var loadSessionId: String? = null
        internal set
    var adTag: String? = null
        internal set
    var waterfallId: String? = null
        internal set
    /**
     * Stays null until module code sets a revenue value.
     */
    var revenue: Double? = null
        internal set

    var revenuePrecision: String? = null
        internal set

    companion object {
        fun create(adFormat: AdFormat): AdInfo {
            return AdInfo(adFormat)
        }
    }
}
