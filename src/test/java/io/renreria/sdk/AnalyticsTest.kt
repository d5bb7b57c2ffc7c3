/*
 * Runs the SDK under Robolectric against a local server and checks which analytics events reach
 * its tracker endpoint, and how often. setUp clears the shared tracker, the analytics providers
 * and the waiting list, so nothing carries over between tests. Tests move an activity through its
 * lifecycle and wait with idleUntil or short sleeps for work done on other threads.
 */
package io.renreria.sdk

import android.app.Activity
import android.os.Looper
import io.renreria.networks.StandInFullscreen
import io.renreria.sdk.analytics.AnalyticsManager
import io.renreria.sdk.analytics.EventTarget
import io.renreria.sdk.analytics.RenreriaAnalytics
import io.renreria.sdk.analytics.SdkTracker
import io.renreria.stubs.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private lateinit var server: StandInServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val events get() = server.tracker.events

    @Before
    fun setUp() {
        server = StandInServer()
        resetSdk()
        SdkTracker.instance = null
        // Providers and the waiting list are private state of the shared AnalyticsManager, so
        // reflection resets them.
        AnalyticsManager::class.java.getDeclaredField("providers")
            .apply { isAccessible = true }.set(AnalyticsManager.instance, null)
        AnalyticsManager::class.java.getDeclaredField("waiting")
            .apply { isAccessible = true }.let { (it.get(AnalyticsManager.instance) as MutableList<*>).clear() }
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * Names in arrival order; each event carries its name under "event".
     */
    private fun names() = events.map { it.getString("event") }

    @Test
    fun startLoadShowAndClickReachTheTrackerOnceWhenTheAppGoesToBackground() {
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        RenreriaAds.start("pub-1", configFor(server), app)
        idleUntil { BIDConfiguration.isStarted }
        // Autoload is off so only the load below is counted.
        val interstitial = Interstitial(screen.get()).apply { setAutoload(false) }
        interstitial.load()
        idleUntil { interstitial.isAdReady }
        interstitial.showWithDelegate(screen.get(), null)
        shadowOf(Looper.getMainLooper()).idle()
        // Clicking the shown fullscreen view produces the click event.
        StandInFullscreen.shownOn(screen.get()).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // Pausing and stopping the only activity sends the app to the background, which sends the
        // tracked events.
        screen.pause().stop()
        idleUntil { "click" in names() }
        Thread.sleep(300) // lets the back-end take the answer to its post
        shadowOf(Looper.getMainLooper()).idle() // and drop what it sent, on the main thread
        // Back to the foreground and out again: nothing already sent is sent again.
        screen.restart().resume().pause().stop()
        // Gives any repeated send time to arrive before the counts are checked.
        Thread.sleep(500)

        listOf("sdk.start", "load", "show", "click").forEach { name ->
            assertEquals(name, 1, names().count { it == name })
        }
        assertEquals("pub-1", events.first { it.getString("event") == "sdk.start" }
            .getJSONObject("properties").getString("pubid"))
        listOf("load", "show", "click").forEach { name ->
            val properties = events.first { it.getString("event") == name }.getJSONObject("properties")
            // Events carry the id of the network that served, either 3 or 4 in this configuration.
            assertTrue(name, properties.getInt("network.uid") in listOf(3, 4))
            assertEquals(name, "i", properties.getString("ad.format"))
            assertTrue(name, properties.getString("session.id").isNotEmpty())
        }
    }

    @Test
    fun eachBackEndTakesOnlyTheChannelsOfItsTargets() {
        val url = server.baseUrl + "/track"
        // Both back-ends share URL and publisher but differ in token, so each event's token shows
        // which one sent it.
        AnalyticsManager.setProviders(listOf(
            RenreriaAnalytics(3, "main-token", url, "pub-1", setOf(EventTarget.main)),
            RenreriaAnalytics(3, "verbose-token", url, "pub-1", setOf(EventTarget.verbose))))

        AnalyticsManager.instance.track("show", mapOf("session.id" to "s-1"))
        AnalyticsManager.instance.track("get_from_cache", mapOf("session.id" to "s-1"))
        // Signalling "stop" directly makes the back-ends send without any activity.
        NetworkEventDispatcher.notifyStateChanged("stop")
        idleUntil { events.size >= 2 }
        // The extra wait lets any further event arrive before the count is checked.
        Thread.sleep(200)

        assertEquals(setOf("show main-token", "get_from_cache verbose-token"),
            events.map { "${it.getString("event")} ${it.getJSONObject("properties").getString("token")}" }.toSet())
        assertEquals(2, events.size)
    }

    @Test
    fun eventsTrackedBeforeAConfigurationRefreshAreSentAfterIt() {
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        RenreriaAds.start("pub-1", configFor(server), app)
        idleUntil { BIDConfiguration.isStarted }

        val providers = AnalyticsManager::class.java.getDeclaredField("providers").apply { isAccessible = true }
        val first = providers.get(AnalyticsManager.instance)
        // Moves the main clock past the update interval so the configuration is fetched again.
        ShadowLooper.idleMainLooper(18000, TimeUnit.SECONDS) // the configuration's update.interval
        // A new providers object shows the refresh built new back-ends.
        idleUntil { providers.get(AnalyticsManager.instance) !== first }
        screen.pause().stop()
        idleUntil { events.isNotEmpty() }

        // sdk.start, tracked before the refresh, is still sent by the new back-ends.
        assertEquals(listOf("sdk.start"), names())
    }

    @Test
    fun recreatingTheActivityForARotationIsNoTripToTheBackground() {
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        RenreriaAds.start("pub-1", configFor(server), app)
        idleUntil { BIDConfiguration.isStarted }

        // recreate also pauses and stops the activity, yet nothing may be sent.
        screen.recreate()
        Thread.sleep(300)

        assertEquals(emptyList<String>(), names())
    }
}
