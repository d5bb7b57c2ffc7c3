/*
 * Fetches network settings on an IO coroutine, builds a NetworkAdapter per entry, initializes each
 * SDK if the activity is still alive, then swaps the list in. On success, weakly held listeners
 * and then onSuccess run on the main thread; on failure, retryTimer is asked to try again and its
 * callback reruns getNetworks. Construction starts the first fetch.
 */
package io.renreria.sdk.mediation

import android.app.Activity
import io.renreria.sdk.BIDLog
import io.renreria.sdk.NetworksUpdateDelegate
import io.renreria.sdk.adapters.NetworkAdapter
import io.renreria.sdk.api.GetNetworksWithURL
import io.renreria.sdk.utils.PowTimer
import io.renreria.sdk.utils.dispatch_main
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class Networks(val activity: WeakReference<Activity>, pubId: String, val enableLogging: Boolean, val enableTesting: Boolean, val onSuccess: () -> Unit) {
    val TAG = "Networks"

    var networks: ArrayList<NetworkAdapter> = ArrayList()
    private var getNetworksWithURL : GetNetworksWithURL? = null

    internal val listeners: ArrayList<WeakReference<NetworksUpdateDelegate>> = ArrayList()

    private var job: Job? = null

    /**
     * Declared before init so it is already set when the fetch launched there fails.
     */
    internal val retryTimer = PowTimer {
        getNetworks()
    }

    init {
        activity.get()?.let {
            // If the activity is already gone, this stays null and every fetch exits early without
            // notifying anyone.
            getNetworksWithURL = GetNetworksWithURL(context = it.packageName, publisherId = pubId) }

        getNetworks()
    }

    fun addUpdateListener(listener: NetworksUpdateDelegate) {
        listeners.add(WeakReference(listener))
    }

    fun getNetworks() {
        try {
            // Cancels any earlier fetch job before launching the next, so retries and repeated
            // calls replace it.
            job?.cancel()

            job = CoroutineScope(Dispatchers.IO).launch() {
                val api = getNetworksWithURL ?: return@launch
                api.parseJsonResponse(api.get()) { success, error, arrayNetworkSettings ->
                    if (success) {
                        BIDLog.d(TAG, "Networks configurations received. Preparing Networks to serve ads.")

                        val newNetworks = ArrayList<NetworkAdapter>()

                        arrayNetworkSettings?.let {
                            it.forEach {
                                try {
                                    val networkSDKWrapper = NetworkAdapter.networkWithSettings("", it) as NetworkAdapter
                                    newNetworks.add(networkSDKWrapper)

                                    // Without a live activity the adapter is kept, but its SDK is
                                    // not initialized.
                                    activity.get()?.let { activity ->
                                        networkSDKWrapper.initializeSDK(activity, enableLogging, enableTesting)
                                    }
                                } catch (error : Error) {
                                    // Catching Error per entry lets one bad setting be logged and
                                    // skipped while the rest are still built.
                                    BIDLog.d(TAG, "Failed to create NetworkAdapter(${it.slug}). $error")
                                }
                            }
                        }

                        // Clearing first also empties the old list for anyone still holding a
                        // reference to it.
                        networks.clear()
                        networks = newNetworks

                        dispatch_main {
                            listeners.forEach {
                                it.get()?.update(this@Networks)
                            }

                            listeners.removeIf { it.get() == null }

                            onSuccess.invoke()
                        }
                    } else {
                        dispatch_main {
                            BIDLog.d(TAG, "ERROR requestring networks - $error")

                            retryTimer.tryAgainOnFailure()

                            BIDLog.d(TAG, "will retry requestring networks after ${retryTimer.timeInterval} sec")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Only launch-time exceptions land here; ones thrown inside the coroutine do not.
            println(e.message)
        }
    }
}
