package io.renreria.sdk.api

/**
 * A data model containing the network information.
 */

data class Network (
    val name : String?,
    val slug : String?,
    val uid: Int?,
    val creds: Creds?
)
