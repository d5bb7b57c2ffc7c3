package io.renreria.sdk.api

/**
 * A data model containing the update information.
 */

data class Update (
    val link: String?,
    val updateInterval: Int?,
    val resetInterval: Int?
)
