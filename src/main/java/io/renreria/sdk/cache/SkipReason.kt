/*
 * Reasons a network can be skipped while caching ads.
 */
package io.renreria.sdk.cache

enum class SkipReason {
    NotCacheable
}
