/*
 * Groups the three optional credential parts built for each network.
 */
package io.renreria.sdk.api

data class Creds(
    val a: A?,
    val i: I?,
    val rr: Rr?
)
