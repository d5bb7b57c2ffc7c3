package io.renreria.sdk

/**
 * BigoAds adapters, with separate interstitial and rewarded classes.
 */
class BigoAdsFactory : SeparateFullscreenFactory("BigoAds")
