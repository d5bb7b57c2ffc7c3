package io.renreria.sdk

/**
 * Mintegral adapters, with separate interstitial and rewarded classes.
 */
class MintegralFactory : SeparateFullscreenFactory("Mintegral")
