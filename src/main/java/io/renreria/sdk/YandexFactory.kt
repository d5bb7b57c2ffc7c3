package io.renreria.sdk

/**
 * Yandex adapters, with separate interstitial and rewarded classes.
 */
class YandexFactory : SeparateFullscreenFactory("Yandex")
