/*
 * Holds one parsed tag value and its optional ecpm number.
 */
package io.renreria.sdk.api

data class AdTagParameters(
    val adTag: String?,
    val ecpm: Double?
)
