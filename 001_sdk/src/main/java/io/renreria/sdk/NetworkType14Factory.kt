package io.renreria.sdk

/**
 * IronSource adapters, with separate interstitial and rewarded classes.
 */
class NetworkType14Factory : SeparateFullscreenFactory("IronSource")
