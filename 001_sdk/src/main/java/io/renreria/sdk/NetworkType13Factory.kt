package io.renreria.sdk

/**
 * BigoAds adapters, with separate interstitial and rewarded classes.
 */
class NetworkType13Factory : SeparateFullscreenFactory("BigoAds")
