/*
 * Lets an ad format report which of four kinds it is, plus its name and slug.
 */
package io.renreria.sdk

interface IAdFormat {
    fun isInterstitial(): Boolean
    fun isRewarded(): Boolean
    fun isBanner_320x50(): Boolean
    fun isBanner_300x250(): Boolean
    fun name(): String
    fun slug(): String
}
