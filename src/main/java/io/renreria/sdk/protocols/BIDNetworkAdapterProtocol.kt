/*
 * The adapter checks whether a start is under way, then reports the start and its result with
 * optional error text.
 */
package io.renreria.sdk.protocols

/**
 * Callbacks a network SDK adapter reports its initialization to.
 */
interface BIDNetworkAdapterProtocol {
    fun initializationInProgress(): Boolean
    fun onInitializationStart()
    fun onInitializationComplete(initialized: Boolean, error: String?)
}
