/*
 * Exposes the network's SDK object, switches on its logging or test mode, starts it with a context
 * and reports whether it started.
 */
package io.renreria.sdk.protocols

import android.content.Context

/**
 * A network SDK adapter, created by NetworkSdkFactory from the adapter library's class name.
 */
interface BIDNetworkAdapterDelegateProtocol {
    fun sharedSDK(): Any?
    fun enableLogging(context: Context)
    fun enableTesting()
    fun initializeSDK(context: Context)
    fun isInitialized(context: Context): Boolean
}
