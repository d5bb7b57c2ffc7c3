/*
 * Robolectric tests of RenreriaAds.start. They cover a full start against a local StandInServer, a
 * start refused for an empty publisher id, and EndpointStore's choice of the next configuration
 * URL. setUp clears SDK state and StandInSdk.created, so each test sees only the SDK objects it
 * creates itself.
 */
package io.renreria.sdk

import android.os.Looper
import io.renreria.networks.StandInSdk
import io.renreria.networks.liftoff.BIDLiftoffSDK
import io.renreria.networks.unity.BIDUnitySDK
import io.renreria.sdk.mediation.EndpointStore
import io.renreria.stubs.StandInServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var server: StandInServer
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = StandInServer()
        resetSdk()
        // created is a companion list shared by all instances, so without this it would still hold
        // SDKs made in earlier tests.
        StandInSdk.created.clear()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun startFetchesConfigurationAndInitialisesNetworks() {
        var starts = 0
        NetworkEventDispatcher.subscribe(object : NetworkStartDelegate {
            override fun start() { starts++ }
        }, "network_start")
        // Logging and test mode are switched on so the test can check that every network SDK
        // received both.
        val config = configFor(server).apply { enableLogging(); enableTestMode() }

        RenreriaAds.start("pub-1", config, app)
        // No network_start broadcast is expected during the start call itself; it must come later,
        // while the loops below idle the looper.
        assertEquals(0, starts)
        idleUntil { BIDConfiguration.isStarted }
        assertTrue(BIDConfiguration.isStarted)
        // Adapters may finish initialising after the started flag is set, so this waits a second
        // time.
        idleUntil { RenreriaAds.networks!!.adapters.all { it.isInitialized() } }

        // Exactly one request, whose path is built from the pubid and "<package>-android", the
        // same parts configFor put in the URL.
        assertEquals(listOf("/waterfall/v2/pub-1/${app.packageName}-android"), server.configRequests)
        val sdks = RenreriaAds.networks!!.adapters.map { it.sharedSDK() as StandInSdk }
        assertEquals(setOf(BIDUnitySDK::class.java, BIDLiftoffSDK::class.java), sdks.map { it.javaClass }.toSet())
        // These app ids must match the configuration the local server serves for pub-1.
        assertEquals(setOf("unity-game-1", "liftoff-app-1"), sdks.map { it.appId }.toSet())
        sdks.forEach { assertTrue(it.loggingEnabled && it.testingEnabled) }
        assertTrue(RenreriaAds.networks!!.adapters.all { it.isInitialized() })
        // Exactly once, even though several adapters initialised.
        assertEquals(1, starts)
    }

    @Test
    fun emptyPubidStartsNothing() {
        RenreriaAds.start("", configFor(server), app)
        // A real sleep gives any background work time to run before the checks, since nothing can
        // be waited on for an event that should never happen.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(server.configRequests.isEmpty())
        assertNull(RenreriaAds.networks)
        assertFalse(BIDConfiguration.isStarted)
    }

    @Test
    fun theNextConfigurationRequestGoesToTheLinkOfTheLastUpdate() {
        // BIDConfiguration is given the application before the store is created and restored.
        BIDConfiguration.init(app)
        val store = EndpointStore().restore()

        store.applyUpdate(JSONObject("""{"update": {"link": "http://127.0.0.1/next", "update.interval": 18000, "reset.interval": 86400}}"""))

        // resolveUrl(false) is expected to give the update's link unchanged, not the waterfall URL
        // it would otherwise use.
        assertEquals("http://127.0.0.1/next", store.resolveUrl(false))
    }
}
