/*
 * Fetches a mediation configuration from a remote endpoint, turns its networks array into network
 * adapters, and hands its trackers array to analytics. start stores the configuration and consent,
 * builds a backoff retry timer and makes the first request. The request callback updates the
 * endpoint store and refresh timer, then runs processResponse on an IO coroutine. That method
 * builds adapters from user settings first and server settings second, initializes only those that
 * pass adapterFilter, and replaces the adapters list. On the main thread it then tells the weakly
 * held listeners to rebuild and invokes onSuccess.
 */
package io.renreria.sdk.mediation

import android.os.Build
import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDConsent
import io.renreria.sdk.BIDLog
import io.renreria.sdk.adapters.NetworkAdapter
import io.renreria.sdk.adapters.NetworkSettings
import io.renreria.sdk.analytics.AnalyticsEvent
import io.renreria.sdk.analytics.AnalyticsManager
import io.renreria.sdk.analytics.EventTarget
import io.renreria.sdk.analytics.HashUtils
import io.renreria.sdk.api.ConfigApiClient
import io.renreria.sdk.utils.BackoffTimer
import io.renreria.sdk.utils.Timer
import io.renreria.sdk.utils.dispatch_main
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads the networks configuration and creates network adapters.
 * Notifies listeners when the adapters are created.
 *
 * Key features:
 * - Manages loading of network configurations
 * - Retries failed requests using a backoff timer
 * - Periodically refreshes configurations based on server settings
 * - Supports filtering networks by id using adapterFilter
 * - Processes both network settings and analytics trackers configuration
 * - Supports user-provided network configurations that override defaults
 * - Provides listener pattern for adapter creation events
 *
 * Configuration options (via [BIDConfiguration]):
 * - logsEnabled: Enables logging of the mediated networks
 * - testMode: Enables test mode for mediated networks
 * - waterfallCustomURL: Custom configuration endpoint
 * - userNetworksSettings: Custom network settings by network id
 *
 * @see NetworkAdapter
 * @see NetworkListener
 * @see BIDConfiguration
 * @see EndpointStore
 * @see BackoffTimer
 */
internal class MediationManager {

    val logTag = "BIDNetworks"
    /**
     * processResponse clears this list and then assigns a new one, so a caller still holding the
     * previous list object finds it empty.
     */
    var adapters: ArrayList<NetworkAdapter> = ArrayList()

    /**
     * Weak references let listeners be collected; dead entries are pruned after each rebuild
     * dispatch.
     */
    private val listeners: ArrayList<WeakReference<NetworkListener>> = arrayListOf()

    /**
     * Created in start; its closure goes through a weak reference, so a pending retry does nothing
     * once the manager is collected.
     */
    private var retryTimer: BackoffTimer? = null
    /**
     * Set only after the endpoint store accepts an update; any earlier timer is cancelled before
     * it is replaced.
     */
    private var refreshTimer: Timer? = null

    private var configuration: BIDConfiguration? = null
    private var endpointStore: EndpointStore? = null
    private var consent: BIDConsent? = null

    /**
     * Only the branch for a response without a networks array sets this, so that user-settings
     * fallback runs at most once per manager.
     */
    private var initialized = false

    /**
     * Closure that is used to filter out networks which are not necessary for loading.
     * By default only the supported network ids pass.
     */
    var adapterFilter: (networkId: Int) -> Boolean = { networkId ->
        (networkId == 1
                || networkId == 2
                || networkId == 4
                || networkId == 3
                || networkId == 6
                || networkId == 7
                || networkId == 8
                || networkId == 10
                || networkId == 9
                || networkId == 11
                || networkId == 12)
    }

    private var started: Boolean = false
    /**
     * Invoked on the main thread after the one-time fallback and after every response that has a
     * networks array, so periodic refreshes can invoke it repeatedly.
     */
    var onSuccess: (() -> Unit)? = null

    /**
     * Duplicates are not checked; a listener added twice receives rebuild twice.
     */
    fun addListener(listener: NetworkListener) {
        listeners.add(WeakReference<NetworkListener>(listener))
    }

    /**
     * Returns null and does nothing if either the global configuration or the given config is
     * missing; otherwise it returns this manager after starting the first request.
     */
    fun start(
        config: BIDConfiguration?,
        consent: BIDConsent?,
        onSuccess: () -> Unit
    ): MediationManager? {

        if (BIDConfiguration.current() == null) {
            return null
        }

        if (config == null) {
            return null
        }

        this.onSuccess = onSuccess
        this.configuration = config
        // The custom waterfall URL is passed to restore, and requestNetworks later resolves its
        // default URL from this store.
        this.endpointStore = EndpointStore().restore(config.getWaterfallCustomURL())
        this.consent = consent
        val weak = WeakReference(this)
        this.retryTimer = BackoffTimer { weak.get()?.requestNetworks(true, null) }
        this.requestNetworks(true, null)
        this.started = true
        return this
    }

    /**
     * When url is null, the address comes from the endpoint store.
     */
    private fun requestNetworks(firstRequest: Boolean, url: String?) {
        val weak = WeakReference(this)
        val urlString = url ?: weak.get()?.endpointStore?.resolveUrl(true).toString()
        ConfigApiClient().request(urlString) { response, statusCode, error ->
            val manager = weak.get()
            // json is null when there is no response body or the body does not parse as a JSON
            // object.
            val json = try {
                response?.let { JSONObject(it) }
            } catch (_: Throwable) { null }

            // Update the endpoint store unless the request failed or a success came without a valid body
            if (statusCode != null && statusCode !in 400..598 && (statusCode !in 200..298 || json != null)) {
                if (manager != null && json != null && manager.endpointStore?.applyUpdate(json) == true) {
                    // Cancelling before replacing keeps a single refresh loop per manager. A
                    // missing endpoint store gives an interval of 0.0.
                    manager.refreshTimer?.cancel()
                    // Each tick requests the networks again and reschedules this timer, which
                    // keeps the configuration refreshing at the store's interval.
                    manager.refreshTimer = Timer(manager.endpointStore?.updateInterval ?: 0.0) {
                        manager.requestNetworks(false, null)
                        refreshTimer?.reschedule()
                    }
                }
            } else {
                manager?.endpointStore?.clearCache()
            }

            if (error != null) {
                BIDLog.d(logTag, "ERROR requesting networks - $error")
                // A failed request schedules a backoff retry, but processing below still runs with
                // whatever json parsed, usually null.
                manager?.retryTimer?.scheduleNext(false)
                BIDLog.d(logTag, "will retry requesting networks after ${manager?.retryTimer?.backoffDelay ?: 0.0} sec")
            }

            BIDLog.d(logTag, "Networks configurations received. Preparing Networks to serve ads.")
            // Parsing and adapter creation run off the main thread; everything that touches
            // listeners, onSuccess or analytics providers is posted back through dispatch_main.
            CoroutineScope(Dispatchers.IO).launch { weak.get()?.processResponse(json) }

        }
    }

    /**
     * A null json or a missing networks array leaves the adapters unchanged, except for the
     * one-time fallback to user settings.
     */
    private fun processResponse(json: JSONObject?) {
        val parsedAdapters: ArrayList<NetworkAdapter> = ArrayList()
        val networks: JSONArray? = json?.optJSONArray("networks")
        val hasNetworks = networks != null

        val allSettings = ArrayList<NetworkSettings>()
        val tempEntries = ArrayList<NetworkEntry>()

        if (networks != null) {
            for (i in 0 until networks.length()) {
                val network = networks.getJSONObject(i)
                // Entries without an integer uid are skipped entirely: they produce no settings
                // and nothing to merge into user settings.
                val networkId: Int? = JsonUtils.getInt(network, "uid")
                // Each entry is wrapped under a "network" key. NetworkSettings.loadNetwork and merge
                // receive this shape.
                val networkJson = JSONObject().apply {
                    put("network", network)
                }

                if (networkId != null) {
                    tempEntries.add(NetworkEntry(networkJson, networkId))
                    // Settings that load without error are collected into allSettings; failures
                    // are only logged.
                    NetworkSettings().loadNetwork(networkJson, networkId) { settings, error ->
                        if (settings != null && error == null) {
                            allSettings.add(settings)
                        } else {
                            BIDLog.d(logTag, error?.message.toString())
                        }
                    }
                }
            }

            val userSettings = configuration?.userNetworksSettings
            // User adapters are built first, so they win over server settings with the same
            // network id. For example, with user settings for id 3 and server entries 3 and 4, you
            // get the user adapter 3, merged with server entry 3, plus a server adapter for 4.
            createUserAdapters(tempEntries, parsedAdapters, userSettings)

            outer@ for (nextSettings in allSettings) {
                try {
                    if (parsedAdapters.isNotEmpty()) {
                        for (parsedAdapter in parsedAdapters) {
                            // Any adapter already built with this network id makes the whole
                            // server entry be skipped.
                            if (parsedAdapter.networkId == nextSettings.networkId) {
                                continue@outer
                            }
                        }
                    }

                    val adapter = createAdapter(nextSettings, BIDConsent.currentConsent)
                    if (adapter != null) { parsedAdapters.add(adapter) }

                } catch (error: Error) {
                    BIDLog.d(logTag, "Failed to create NetworkAdapter(" + nextSettings.networkName + "). $error")
                }
            }

        } else if (!initialized) {
            // With no networks array and no earlier fallback, adapters come only from user
            // settings, with no server JSON to merge.
            val userSettings = configuration?.userNetworksSettings
            createUserAdapters(null, parsedAdapters, userSettings)
            prepareAdapters(parsedAdapters)
            adapters.clear()
            adapters = parsedAdapters
            initialized = true
            dispatch_main {
                onSuccess?.invoke()
            }
        }

        val providersArray = json?.optJSONArray("trackers")
        val hasProviders = providersArray != null
        val providers = ArrayList<AnalyticsEvent>()

        // Only tracker objects that contain an events object become providers; entries that throw
        // while being read are logged and skipped.
        if (providersArray != null) {
            for (i in 0 until providersArray.length()) {
                try {
                    val providerJson = providersArray.optJSONObject(i)
                    val providerOptions = providerJson.optJSONObject("events")
                    val uid: Int? = JsonUtils.getInt(providerJson, "uid")
                    val slug = JsonUtils.getString(providerJson, "slug")
                    val token = JsonUtils.getString(providerJson, "token")
                    // The token is hashed before it reaches the analytics event, and a missing
                    // token stays null.
                    val hashedToken = if (token != null) HashUtils.hash(token) else null
                    val endpoint = providerJson.optString("endpoint")

                    val provider = if (providerOptions != null) {
                        AnalyticsEvent.factory.create(uid, hashedToken, endpoint, AnalyticsManager.pubid(), EventTarget.fromJson(providerJson))
                    } else { null }
                    if (provider != null) { providers.add(provider) }

                } catch (_: Exception) {
                    BIDLog.d(logTag, "Error create provider")
                }
            }
        }

        // This runs whenever a trackers array is present, so an array that yields no providers
        // still replaces the providers with an empty list.
        if (hasProviders) {
            dispatch_main {
                AnalyticsManager.setProviders(providers)
            }
        }

        if (hasNetworks) {
            // Filtering and initialization happen before the swap, so listeners notified below see
            // initialized adapters.
            prepareAdapters(parsedAdapters)
            adapters.clear()
            adapters = parsedAdapters
            dispatch_main {
                for (listener in this.listeners) {
                    listener.get()?.rebuild(this)
                }
                // removeIf needs API 24, so older devices prune the dead weak references through
                // an explicit iterator.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    listeners.removeIf { it.get() == null }
                } else {
                    val iterator = listeners.iterator()
                    while (iterator.hasNext()) { if (iterator.next().get() == null) { iterator.remove() } }
                }
                onSuccess?.invoke()
            }
        }
    }

    /**
     * The server entry JSON with a matching id is merged into each user settings object, which
     * mutates the caller's objects. The same id in several maps gives several adapters, and an
     * Error stops all remaining user adapters.
     */
    private fun createUserAdapters(entries: ArrayList<NetworkEntry>?, parsedAdapters: ArrayList<NetworkAdapter>, userSettings: ArrayList<Map<Int, NetworkSettings>>?) {
        if (userSettings != null) {
            try {
                for (settingsCollection in userSettings) {
                    for ((networkId, settings) in settingsCollection) {
                        if (entries != null) {
                            for (entry in entries) {
                                if (entry.networkId == networkId) {
                                    settings.merge(entry.json)
                                }
                            }
                        }

                        val adapter = createAdapter(settings, BIDConsent.currentConsent)
                        if (adapter != null) {
                            parsedAdapters.add(adapter)
                        }
                    }
                }
            } catch (error: Error) {
                BIDLog.d(logTag, "Failed to create user NetworkAdapters.")
            }
        }
    }

    /**
     * Null settings give null; otherwise the result of NetworkAdapter.create is passed through,
     * null included.
     */
    private fun createAdapter(settings: NetworkSettings?, consent: BIDConsent?): NetworkAdapter? {
        when (settings) {
            null -> return null
            else -> {
                NetworkAdapter.create(settings, consent)?.let { adapter ->
                    return adapter
                } ?: run {
                    return null
                }
            }
        }
    }

    /**
     * Adapters rejected by the filter stay in the list but are never configured or initialized.
     */
    private fun prepareAdapters(adapters: ArrayList<NetworkAdapter>) {
        for (adapter in adapters) {
            // A null network id becomes 0, which the default filter rejects; id 5 is rejected the
            // same way, since it is not in the default set.
            val networkId = adapter.networkId ?: 0
            if (adapterFilter(networkId)) {
                // Logging and test mode are switched on before initialize, so they are in effect
                // when the adapter starts.
                configuration?.let { if (it.logsEnabled()) { adapter.enableLogging() } }
                configuration?.let { if (it.testMode()) { adapter.enableTestMode() } }
                adapter.initialize()
            } else {
                BIDLog.d(logTag, "${adapter.name} adapter FILTERED")
                continue
            }
        }
    }

}
