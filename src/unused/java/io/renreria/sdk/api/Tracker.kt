package io.renreria.sdk.api

/**
 * A data model containing tracker information.
 */

data class Tracker (
    val events : Events?,
    val uid : Int?,
    val slug : String?,
    val token : String?
)
