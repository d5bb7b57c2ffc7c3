/*
 * Checks banner loading, display, click, revenue and auto-refresh under Robolectric, with the SDK
 * pointed at a local server. The delegate records each callback as a word in events and the
 * revenue delegate keeps every report, so tests compare those lists. Refresh timing is driven by
 * moving the main looper's clock.
 */
package io.renreria.sdk

import android.app.Activity
import android.os.Looper
import io.renreria.sdk.bid.prebid.PrebidSdk
import io.renreria.stubs.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BannerTest {
    private lateinit var server: StandInServer
    /**
     * JUnit makes a new instance per test, so each test has a fresh activity and lists.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup()
    private val events = mutableListOf<String>()
    private val revenues = mutableListOf<RevenueAdInfo>()

    private val delegate = object : BIDBannerViewDelegate {
        override fun adViewDidLoadAd(bannerView: BannerView, adInfo: AdInfo?) { events.add("load") }
        override fun adViewDidDisplayAd(bannerView: BannerView, adInfo: AdInfo?) { events.add("display") }
        override fun adViewDidFailToDisplayAd(bannerView: BannerView, adInfo: AdInfo?, error: Error) { events.add("fail") }
        override fun adViewClicked(bannerView: BannerView, adInfo: AdInfo?) { events.add("click") }
        override fun allNetworksFailedToDisplayAd(bannerView: BannerView) { events.add("allFailed") }
    }
    private val revenueDelegate = object : BIDRevenueDelegate {
        override fun didAdRevenue(revenueAdInfo: RevenueAdInfo) { revenues.add(revenueAdInfo) }
    }

    @Before
    fun setUp() {
        server = StandInServer()
        resetSdk()
        // The Liftoff banner bids; the stand-in has no price for it and answers 204.
        PrebidSdk.bidServerUrl = server.bids.url
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun start() = RenreriaAds.start("pub-1", configFor(server), RuntimeEnvironment.getApplication())

    /** Moves the main looper's clock on by [seconds], lets the work that starts finish, and counts the displays. */
    private fun displaysAfter(seconds: Long): Int {
        // The count before the clock moves is the baseline the wait compares against.
        val before = events.count { it == "display" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        idleUntil(2000) { events.count { it == "display" } > before }
        return events.count { it == "display" }
    }

    /**
     * Each call makes a new 320x50 banner in the test activity with both delegates set.
     */
    private fun banner() = BannerView(activity.get()).banner(AdFormat.banner_320x50).apply {
        setBannerViewDelegate(delegate)
        setRevenueDelegate(revenueDelegate)
    }

    @Test
    fun refreshShowsThePlaceholderAndReportsRevenue() {
        val banner = banner()
        // Refresh is asked for before the SDK starts; the display still arrives once it has
        // started.
        banner.refreshAd()
        start()
        idleUntil { "display" in events }

        // The ad is the banner's only child view.
        assertEquals(1, banner.childCount)
        val revenue = revenues.single()
        assertEquals("unity", revenue.networkName)
        assertEquals(3, revenue.networkId)
        assertEquals(AdFormat.banner_320x50, revenue.adFormat)
        assertEquals("unity-banner", revenue.adTag)
        // The waterfall price 0.5 is divided by 1000 for one impression, giving 0.0005.
        assertEquals(0.5 / 1000, revenue.revenue!!, 1e-12)
        // RATE here, where a winning bid reports BID in BiddingTest.
        assertEquals("RATE", revenue.precision)

        banner.getChildAt(0).performClick()
        idleUntil { "click" in events }
        assertEquals(listOf("load", "display", "click"), events)
        // Hiding removes the ad view.
        banner.hideBanner()
        assertEquals(0, banner.childCount)
    }

    @Test
    fun autoRefreshSetBeforeStartRefreshesEverySixtySecondsWhileTheActivityRuns() {
        // Set before start, auto-refresh still takes effect once started.
        banner().startAutoRefresh(60.0)
        start()
        idleUntil { "display" in events }

        // 59 s after the first display is short of the interval, so still 1; the next second
        // reaches 60 and gives 2.
        assertEquals(1, displaysAfter(59))
        assertEquals(2, displaysAfter(1))
        // While paused, 180 s, three intervals, pass with no refresh.
        activity.pause()
        assertEquals(2, displaysAfter(180))
        activity.resume()
        // After resume the countdown restarts from a full 60 s, so 59 s gives none and the 60th
        // second the third display.
        assertEquals(2, displaysAfter(59))
        assertEquals(3, displaysAfter(1))
    }

    @Test
    fun fullscreenFormatIsRefused() {
        start()
        idleUntil { BIDConfiguration.isStarted }
        // An interstitial format is no banner size, so the view never becomes ready.
        val banner = BannerView(activity.get()).banner(AdFormat.interstitial)
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(banner.isReadyToRefresh)
    }
}
