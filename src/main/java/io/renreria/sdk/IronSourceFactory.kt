package io.renreria.sdk

/**
 * IronSource adapters, with separate interstitial and rewarded classes.
 */
class IronSourceFactory : SeparateFullscreenFactory("IronSource")
