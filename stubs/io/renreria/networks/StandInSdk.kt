package io.renreria.networks

// Stands in for the network SDK adapter of an ad network's adapter library (the object that
// initialises the network's SDK); the stand-in network adapters of unity/ and liftoff/ extend it.

import android.content.Context
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Initialises at once on the calling thread, reporting start and completion to the protocol, and
 * remembers whether logging and test mode were switched on. Every instance is listed in [created].
 */
open class StandInSdk(
    private val protocol: BIDNetworkAdapterProtocol?,
    val appId: String?,
    val appSignature: String?
) : BIDNetworkAdapterDelegateProtocol {
    var loggingEnabled = false
    var testingEnabled = false
    private var initialized = false

    init {
        created.add(this)
    }

    override fun sharedSDK(): Any? = this

    override fun enableLogging(context: Context) {
        loggingEnabled = true
    }

    override fun enableTesting() {
        testingEnabled = true
    }

    override fun initializeSDK(context: Context) {
        protocol?.onInitializationStart()
        initialized = true
        protocol?.onInitializationComplete(true, null)
    }

    override fun isInitialized(context: Context) = initialized

    companion object {
        val created = CopyOnWriteArrayList<StandInSdk>()
    }
}
