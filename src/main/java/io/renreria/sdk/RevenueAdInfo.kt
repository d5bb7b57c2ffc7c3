package io.renreria.sdk

/**
 * Revenue details for one ad. Every field starts null and can only be set inside this module, so
 * outside callers can read them but never change them.
 */
class RevenueAdInfo {
    /**
     * Return name of network
     *
     * @return name of network
     */
    var networkName: String? = null
        internal set

    /**
     * Return ad network ID
     *
     * @return ad network identifier
     */
    var networkId: Int? = null
        internal set

    /**
     * Return revenue
     *
     * @return revenue of the ad
     */
    var revenue: Double? = null
        internal set

    /**
     * Return precision value
     *
     * @return precision value
     */
    var precision: String? = null
        internal set

    /**
     * Return ad format
     *
     * @return ad format
     */
    var adFormat: AdFormat? = null
        internal set

    /**
     * Return ad tag
     *
     * @return ad tag
     */
    var adTag: String? = null
        internal set
}
