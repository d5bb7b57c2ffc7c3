package io.renreria.sdk

import android.content.Context
import io.renreria.sdk.analytics.AnalyticsManager
import io.renreria.sdk.analytics.SdkTracker
import io.renreria.sdk.mediation.MediationManager

/**
 * Entry point of the Renreria SDK
 */
object RenreriaAds {
    /**
     * The current version of the Renreria SDK
     */
    var VERSION: String = "2.0.1"

    /**
     * Mediation manager created when the [RenreriaAds.start] method is called.
     */
    internal var networks: MediationManager? = null

    /**
    * Configuration object that was passed in the [start] method
     */
    internal var config: BIDConfiguration? = null
        private set

    /**
     * Log tag
     */
    private val TAG: String = "RenreriaAds"

    /**
    * Start Renreria SDK
    * @param pubid - Publisher ID
    * @param config - SDK configuration object
    * @param context - Context
     */
    @JvmStatic
    fun start(pubid: String?, config: BIDConfiguration, context: Context) {
        // Repeat calls are skipped once a mediation start is running or has completed.
        if (BIDConfiguration.isStarted || networks != null) {
            BIDLog.d(TAG, "SDK already initialized. Initialization will be skipped.")
            return
        }
        // Logging is switched on before the pubid check so that the failure message below can be
        // logged.
        if (config.logsEnabled()) BIDLog.setEnabled(true)
        if (pubid.isNullOrEmpty()) {
            BIDLog.d(TAG, "Failed to start Renreria SDK. Error: pubid or config not valid")
            return
        }
        // Only the application context is stored, so the passed context, which may be an Activity,
        // is not held.
        val appContext = context.applicationContext
        BIDConfiguration.init(appContext)
        BIDConfiguration.pubid = pubid
        this.config = config

        AnalyticsManager.instance.setConfig(pubid, config)
        SdkTracker.getOrCreate()
        networks = MediationManager().start(config, BIDConsent.currentConsent) {
            BIDLog.d(TAG, "android | RenreriaAds.start: SDK successfully started")
            BIDConfiguration.isStarted = true
            // Listeners subscribed under "network_start" are started only here, once mediation
            // start has completed.
            NetworkEventDispatcher.startNetworks()
        }
    }
}
