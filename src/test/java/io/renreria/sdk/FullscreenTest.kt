/*
 * Robolectric end-to-end tests of interstitial and rewarded ads. Each test starts the SDK against
 * a fresh StandInServer, lets an ad load from its waterfall and records every delegate callback as
 * a string in events. Ads show on a real Robolectric activity, and StandInFullscreen.shownOn finds
 * the view an ad put there so the test can tap and close it. The tests compare the ordered event
 * list, or count load failures while the activity is driven through pause, stop, start, resume and
 * destroy.
 */
package io.renreria.sdk

import android.app.Activity
import android.os.Looper
import io.renreria.networks.StandInFullscreen
import io.renreria.sdk.bid.prebid.PrebidSdk
import io.renreria.stubs.StandInServer
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FullscreenTest {
    private lateinit var server: StandInServer
    private lateinit var screen: ActivityController<Activity>
    /**
     * Filled in callback order. JUnit makes a new test-class instance for each test, so every test
     * starts with an empty list.
     */
    private val events = mutableListOf<String>()

    /**
     * One object acts as load, show and reward delegate, so every callback lands in one ordered
     * list. Load results name the ad tag; the other callbacks are recorded by event alone.
     */
    private val delegate = object : BIDFullscreenLoadDelegate, BIDRewardedDelegate {
        override fun didLoad(adInfo: AdInfo) { events.add("load ${adInfo.adTag}") }
        override fun didFailToLoad(adInfo: AdInfo, error: Error) { events.add("fail ${adInfo.adTag}") }
        // Both activity getters return the controller's activity, which setUp builds before any ad
        // is created.
        override fun activityForLoadAd() = screen.get()
        override fun didDisplayAd(adInfo: AdInfo?) { events.add("display") }
        override fun didClickAd(adInfo: AdInfo?) { events.add("click") }
        override fun didHideAd(adInfo: AdInfo?) { events.add("hide") }
        override fun didRewardUser() { events.add("reward") }
        override fun didFailToDisplayAd(adInfo: AdInfo?, error: Error) { events.add("display failed") }
        override fun allNetworksDidFailToDisplayAd() { events.add("all failed") }
        override fun activityForShowAd() = screen.get()
    }

    @Before
    fun setUp() {
        server = StandInServer()
        // Clears process-wide SDK state left by an earlier test before this test starts the SDK
        // again.
        resetSdk()
        // Without a bid server the Liftoff bidder fails on the main thread, so each cache pass ends there.
        PrebidSdk.bidServerUrl = null
        PrebidSdk.initialize(null) {}
        val app = RuntimeEnvironment.getApplication()
        // setup() takes the activity through create, start and resume, so it is in the foreground
        // when ads begin to load.
        screen = Robolectric.buildActivity(Activity::class.java).setup()
        RenreriaAds.start("pub-1", configFor(server), app)
        // Idles the main looper for up to the default five seconds until start has set the started
        // flag.
        idleUntil { BIDConfiguration.isStarted }
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * The main looper is idled after each step so the callbacks that step posts are delivered
     * before the next one. shownOn needs exactly one placeholder on the activity, so the ad must
     * have shown by then.
     */
    private fun showTapAndClose(ad: FullscreenAd) {
        ad.showWithDelegate(screen.get(), delegate)
        shadowOf(Looper.getMainLooper()).idle()
        StandInFullscreen.shownOn(screen.get()).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        StandInFullscreen.shownOn(screen.get()).close()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun interstitialFillsFromTheWaterfallAndShows() {
        // The ad is never told to load. The test only waits on isAdReady, so caching is expected
        // to begin once the ad is constructed.
        val ad = Interstitial(screen.get()).apply { setLoadDelegate(delegate) }
        idleUntil { ad.isAdReady }

        showTapAndClose(ad)

        // An interstitial gives no reward, so the expected list goes straight from click to hide.
        assertEquals(listOf("load unity-interstitial", "display", "click", "hide"), events)
    }

    @Test
    fun rewardedLoadsPastATopPlacementWithNoFillAndRewards() {
        val ad = Rewarded(screen.get()).apply { setLoadDelegate(delegate) }
        idleUntil { ad.isAdReady }

        showTapAndClose(ad)

        // The top placement's failure is expected before the fill from the next one. Reward
        // precedes hide because close reports them in that order.
        assertEquals(listOf("fail unity-rewarded-nofill", "load unity-rewarded", "display", "click", "reward", "hide"), events)
    }

    @Test
    fun showingWithNothingReadyReportsAllNetworksFailed() {
        val ad = Interstitial(screen.get())

        // Called straight after construction with no idle in between, so nothing can have loaded
        // yet.
        ad.showWithDelegate(screen.get(), delegate)

        assertEquals(listOf("all failed"), events)
    }

    @Test
    fun backgroundStopsTheCacheRetryAndForegroundRestartsIt() {
        // The top rewarded placement has no fill, so every cache pass retries it after a backoff.
        val ad = Rewarded(screen.get()).apply { setLoadDelegate(delegate) }
        idleUntil { ad.isAdReady }
        // Drains callbacks still posted from the load, so the counts below start from a settled
        // looper.
        shadowOf(Looper.getMainLooper()).idle()

        // Pausing and stopping sends the app to the background. Two virtual minutes of posted work
        // then run, yet the failure count must stay at 1.
        screen.pause().stop()
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES)
        assertEquals(1, events.count { it.startsWith("fail") })

        // Back in the foreground, the retry is expected to hit the same no-fill placement again
        // and raise the count to exactly 2.
        screen.start().resume()
        idleUntil { events.count { it.startsWith("fail") } == 2 }
        // idleUntil returns quietly when it times out, so this assertion is what fails if the
        // retry never comes.
        assertEquals(2, events.count { it.startsWith("fail") })
    }

    @Test
    fun destroyingTheActivityDestroysTheAd() {
        // No load delegate is set here; readiness is polled directly.
        val ad = Interstitial(screen.get())
        idleUntil { ad.isAdReady }
        assertTrue(ad.isAdReady)

        // destroy() is reached through pause and stop, in Android's lifecycle order. The ad is
        // then expected to drop its loaded state.
        screen.pause().stop().destroy()

        assertFalse(ad.isAdReady)
    }
}
