/*
 * Names the five ad formats and derives each format's group, its flags and its short slug from the
 * constant alone.
 */
package io.renreria.sdk

/**
 * The ad formats the SDK serves. Network adapters find this class by name, so it stays public in
 * io.renreria.sdk.
 */
enum class AdFormat {
    interstitial,
    rewarded,
    banner_320x50,
    banner_300x250,
    banner_728x90;

    /** "full_screen_ads" for interstitial and rewarded, "banner_ads" for the banner sizes. */
    val typeAds: String
        get() = if (this == interstitial || this == rewarded) "full_screen_ads" else "banner_ads"

    val isRewarded: Boolean get() = this == rewarded
    val isBanner_320x50: Boolean get() = this == banner_320x50
    val isBanner_300x250: Boolean get() = this == banner_300x250

    /**
     * The constant's own name, for example "banner_320x50" for banner_320x50.
     */
    fun currentFormat(): String = name

    /** The short form used in analytics and cache keys. */
    fun slug(): String = when (this) {
        interstitial -> "i"
        rewarded -> "r"
        banner_320x50 -> "b.320x50"
        banner_300x250 -> "b.300x250"
        banner_728x90 -> "b.728x90"
    }
}
