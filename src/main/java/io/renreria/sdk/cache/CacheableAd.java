package io.renreria.sdk.cache;

import io.renreria.sdk.mediation.Ad;

import org.jetbrains.annotations.NotNull;

/**
 * Every cacheable ad must supply a cache policy; cachePolicy() may never return null.
 */
public interface CacheableAd extends Ad {
    @NotNull
    CachePolicy cachePolicy();
}
