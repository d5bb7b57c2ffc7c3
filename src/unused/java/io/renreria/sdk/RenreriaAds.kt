package io.renreria.sdk

import android.content.Context
import io.renreria.sdk.analytics.AnalyticsManager
import io.renreria.sdk.analytics.SdkTracker
import io.renreria.sdk.mediation.NetworkManager

/**
 * The main manager of the SDK (The class allows to prepare the SDK to work).
 */
object RenreriaAds {
    /**
     * This version number.
     */
    var VERSION = "2.6.0"

    internal var networks: NetworkManager? = null
    internal val TAG = "RenreriaAds"


    internal var config : BIDConfiguration? = null
        private set

    /**
     * This method starts the Renreria mediated services.
     *
     *
     * @param pubid: Renreria publisher id
     * @param config: Renreria configuration.
     * @param context: The application context.
     */
    @JvmStatic
    fun start(pubid: String?, config: BIDConfiguration, context: Context) {
        // Once the initialized flag is set, later calls stop here, so a different pubid or config
        // has no effect.
        if (BIDConfiguration.isSDKInitialized()) {
            BIDLog.d(TAG, "SDK already initialized. Initialization will be skipped.")
            return
        }
        // Logging is enabled before the pubid check so the failure message below can be printed.
        if (config.logsEnabled()) {
            BIDLog.setEnabled(true)
        }
        if (!pubid.isNullOrEmpty()) {
            // The context, pubid and config are stored before analytics and the config request
            // run.
            BIDConfiguration.init(context.applicationContext)
            BIDConfiguration.setPubId(pubid)
            this.config = config
            AnalyticsManager.instance.deviceData(pubid, config)
            SdkTracker.getLastLocation()

            // If the pubid is empty, networks stays null and nothing is requested.
            networks = NetworkManager().requestAppConfig(config, BIDConsent.getCurrentConsent(), StartCallback.instance)
        } else {
            BIDLog.d(TAG, "Failed to start Renreria SDK. Error: pubid or config not valid")
        }
    }
}
