package io.renreria.sdk

/**
 * Waits for the SDK to start: NetworkEventDispatcher.startNetworks calls start() once on each
 * listener subscribed to "network_start".
 */
interface NetworkStartDelegate {
    fun start()
}
