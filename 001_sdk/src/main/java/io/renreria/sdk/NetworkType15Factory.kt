package io.renreria.sdk

/**
 * Mintegral adapters, with separate interstitial and rewarded classes.
 */
class NetworkType15Factory : SeparateFullscreenFactory("Mintegral")
