/*
 * Checks the auction between a fixed-price waterfall and a bidding network under Robolectric. Each
 * test sets the price the local server bids for a tag, or none for a no-bid, shows an ad, then
 * checks whose ad and revenue won and which win, loss and impression notices the server received.
 */
package io.renreria.sdk

import android.app.Activity
import android.os.Looper
import io.renreria.sdk.bid.prebid.PrebidSdk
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
class BiddingTest {
    private lateinit var server: StandInServer
    /**
     * New per test instance, with the activity already set up.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val revenues = mutableListOf<RevenueAdInfo>()
    private val displayed = mutableListOf<String?>()

    @Before
    fun setUp() {
        server = StandInServer()
        resetSdk()
        PrebidSdk.bidServerUrl = server.bids.url
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun start() = RenreriaAds.start("pub-1", configFor(server), RuntimeEnvironment.getApplication())

    /** Shows one banner in a waterfall of Unity at 0.5 and the Liftoff bidder; returns the view shown. */
    private fun showBanner(): BannerView {
        // The refresh is asked for before start; the first revenue report marks the chosen ad's
        // display.
        val banner = BannerView(activity).banner(AdFormat.banner_320x50).apply {
            setRevenueDelegate(object : BIDRevenueDelegate {
                override fun didAdRevenue(revenueAdInfo: RevenueAdInfo) { revenues.add(revenueAdInfo) }
            })
            refreshAd()
        }
        start()
        // Waiting on revenue waits for the whole auction and the display.
        idleUntil { revenues.isNotEmpty() }
        return banner
    }

    /** Waits for the notices the SDK sends on other threads. */
    private fun notices(count: Int): List<String> {
        idleUntil { server.bids.notices.size >= count }
        // The extra 100 ms lets notices beyond the count arrive, so tests can assert there are
        // none.
        Thread.sleep(100)
        return server.bids.notices.toList()
    }

    @Test
    fun bannerBidAboveTheWaterfallShowsTheBiddersAd() {
        // A bid of 2.0 beats the waterfall's 0.5.
        server.bids.prices["liftoff-banner"] = 2.0

        val banner = showBanner()

        assertEquals("banner ad for liftoff-banner", banner.getChildAt(0).contentDescription)
        val revenue = revenues.single()
        assertEquals(4, revenue.networkId)
        assertEquals("BID", revenue.precision)
        // The winning bid of 2.0 gives 2.0 / 1000 = 0.002 for the impression.
        assertEquals(2.0 / 1000, revenue.revenue!!, 1e-12)
        val notices = notices(2)
        // The win notice carries the bid and the waterfall price it beat: price 2.0, min 0.5.
        assertTrue("/notice/win?tag=liftoff-banner&price=2.0&min=0.5" in notices)
        assertTrue(notices.any { it.startsWith("/notice/imp?tag=liftoff-banner") })
    }

    @Test
    fun bannerBidBelowTheWaterfallLosesToIt() {
        // 0.1 is below 0.5, so the waterfall network, id 3, wins and only a loss notice is sent.
        server.bids.prices["liftoff-banner"] = 0.1

        showBanner()

        assertEquals(3, revenues.single().networkId)
        assertEquals("/notice/loss?tag=liftoff-banner&price=0.1&min=0.5&code=102", notices(1).single())
    }

    @Test
    fun noBidLeavesTheWaterfallAsItIs() {
        // No price is set for the tag, so the server makes no bid.
        showBanner()

        assertEquals(3, revenues.single().networkId)
        assertEquals("RATE", revenues.single().precision)
        // No bid means no win, loss or impression notice.
        assertEquals(emptyList<String>(), notices(0))
    }

    @Test
    fun interstitialBidAboveTheWaterfallShowsTheBiddersAd() {
        server.bids.prices["liftoff-interstitial"] = 3.0
        start()
        idleUntil { BIDConfiguration.isStarted }
        val ad = Interstitial(activity)
        // The win notice comes before any show, once the auction picks the bid.
        idleUntil { server.bids.notices.isNotEmpty() }

        ad.showWithDelegate(activity, object : BIDFullscreenDelegate {
            override fun didDisplayAd(adInfo: AdInfo?) { displayed.add("${adInfo?.adTag}/${adInfo?.networkId}") }
            override fun didClickAd(adInfo: AdInfo?) {}
            override fun didHideAd(adInfo: AdInfo?) {}
            override fun didFailToDisplayAd(adInfo: AdInfo?, error: Error) {}
            override fun allNetworksDidFailToDisplayAd() {}
            override fun activityForShowAd() = activity
        })
        idleUntil { displayed.isNotEmpty() }

        assertEquals(listOf("liftoff-interstitial/4"), displayed)
        // Here min is 0.0, unlike the banner waterfall's 0.5.
        assertEquals(
            setOf("/notice/win?tag=liftoff-interstitial&price=3.0&min=0.0", "/notice/imp?tag=liftoff-interstitial&price=3.0"),
            notices(2).toSet()
        )
    }

    @Test
    fun theAuctionWaitsForEveryBidder() {
        // Unity bids too in this waterfall, but has no bid method, so only its timeout answers.
        server.bids.prices["liftoff-interstitial"] = 3.0
        // A second publisher id gets its own configuration from the server.
        RenreriaAds.start("pub-2", configFor(server, "pub-2"), RuntimeEnvironment.getApplication())
        idleUntil { BIDConfiguration.isStarted }
        val ad = Interstitial(activity)
        idleUntil { ad.isAdReady }

        // Ready, yet no win notice: the other bidder has not answered.
        assertEquals(emptyList<String>(), notices(0))
        // Moving the main clock 16 s lets that bidder's timeout fire; only then is the win notice
        // sent.
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS)
        assertEquals(listOf("/notice/win?tag=liftoff-interstitial&price=3.0&min=0.0"), notices(1))
    }
}
