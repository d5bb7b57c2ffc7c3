/*
 * Loadable ad source that also declares how its loaded ad may be cached.
 */
package io.renreria.sdk.cache

import io.renreria.sdk.mediation.Loadable

interface Cacheable : Loadable {
    fun cachePolicy(): CachePolicy
}
