/*
 * Runs the SDK end to end from one screen. onCreate configures and starts the SDK from the intent
 * extras, and a tap on the button starts a chain in which each ad's hide callback starts the next
 * one: interstitial, then rewarded, then banner. Each FullscreenListener shows its ad from didLoad
 * and reads the ad through the activity's fields. The constants in the companion object are the
 * contract with the host that launches the activity.
 */
package io.renreria.example

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import io.renreria.sdk.AdFormat
import io.renreria.sdk.AdInfo
import io.renreria.sdk.BIDBannerViewDelegate
import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDConsent
import io.renreria.sdk.BIDFullscreenLoadDelegate
import io.renreria.sdk.BIDRevenueDelegate
import io.renreria.sdk.BIDRewardedDelegate
import io.renreria.sdk.BannerView
import io.renreria.sdk.FullscreenAd
import io.renreria.sdk.Interstitial
import io.renreria.sdk.RenreriaAds
import io.renreria.sdk.RevenueAdInfo
import io.renreria.sdk.Rewarded
import io.renreria.sdk.bid.prebid.PrebidSdk

/**
 * An app using the SDK as the README says: it starts the SDK, shows an interstitial, then a
 * rewarded ad, then a banner that refreshes itself, and prints what each delegate hears.
 */
class ExampleActivity : Activity() {
    private lateinit var layout: LinearLayout
    /**
     * Null until the button is tapped. FullscreenListener reads it through its ad property only
     * when the load finishes.
     */
    private var interstitial: Interstitial? = null
    private var rewarded: Rewarded? = null
    // The SDK holds delegates weakly, so the app keeps them.
    private val interstitialListener = FullscreenListener("interstitial")
    private val rewardedListener = FullscreenListener("rewarded")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The button is added as the layout's first child and the banner later as its second, and
        // ExampleHost finds the banner by that position.
        layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(layout)

        val config = BIDConfiguration()
        config.enableLogging()
        // The !! throws if the launching intent has no waterfall URL extra, so the activity cannot
        // be created without one.
        config.setWaterfallCustomURL(intent.getStringExtra(EXTRA_WATERFALL_URL)!!)
        PrebidSdk.bidServerUrl = intent.getStringExtra(EXTRA_BID_URL)
        BIDConsent.currentConsent = BIDConsent()
        RenreriaAds.start(intent.getStringExtra(EXTRA_PUBID), config, applicationContext)

        // The ads start when the user taps the button.
        layout.addView(Button(this).apply {
            // The fixed view id lets ExampleHost find and click this button.
            id = SHOW_ADS
            text = "Show ads"
            // Each tap builds a new Interstitial and replaces the field. The listener's shown flag
            // is never reset, so a later tap's load is printed but not shown.
            setOnClickListener { interstitial = Interstitial(this@ExampleActivity).apply { setLoadDelegate(interstitialListener) } }
        })
    }

    /** Prints each callback; shows the ad once it has loaded and moves on to the next ad once it is hidden. */
    private inner class FullscreenListener(private val name: String) : BIDFullscreenLoadDelegate, BIDRewardedDelegate {
        /**
         * Set on the first didLoad, so a repeated didLoad prints but does not show the ad a second
         * time.
         */
        private var shown = false
        /**
         * A getter, not a stored value. The listeners are built with the activity, before any ad
         * exists, so the field has to be read when the callback arrives.
         */
        private val ad: FullscreenAd? get() = if (name == "interstitial") interstitial else rewarded

        override fun didLoad(adInfo: AdInfo) {
            println("$name loaded from network ${adInfo.networkId} (${adInfo.adTag})")
            if (!shown) {
                shown = true
                // Passing this as the show delegate sends the display, click, reward and hide
                // callbacks back to the same listener.
                ad?.showWithDelegate(this@ExampleActivity, this)
            }
        }
        override fun didFailToLoad(adInfo: AdInfo, error: Error) = println("$name failed to load from ${adInfo.adTag}: ${error.message}")
        override fun activityForLoadAd(): Activity = this@ExampleActivity
        override fun didDisplayAd(adInfo: AdInfo?) = println("$name displayed")
        override fun didClickAd(adInfo: AdInfo?) = println("$name clicked")
        override fun didRewardUser() = println("$name rewarded the user")
        override fun didHideAd(adInfo: AdInfo?) {
            println("$name hidden")
            // The name decides the next step. When the interstitial is hidden, the rewarded ad is
            // created, and its own didLoad shows it. When the rewarded ad is hidden, the banner is
            // shown.
            if (name == "interstitial") {
                rewarded = Rewarded(this@ExampleActivity).apply { setLoadDelegate(rewardedListener) }
            } else {
                showBanner()
            }
        }
        override fun didFailToDisplayAd(adInfo: AdInfo?, error: Error) = println("$name failed to display: ${error.message}")
        override fun allNetworksDidFailToDisplayAd() = println("$name: all networks failed to display")
        override fun activityForShowAd(): Activity = this@ExampleActivity
    }

    private fun showBanner() {
        val banner = BannerView(this).banner(AdFormat.banner_320x50)
        layout.addView(banner)
        banner.setBannerViewDelegate(object : BIDBannerViewDelegate {
            override fun adViewDidLoadAd(bannerView: BannerView, adInfo: AdInfo?) = println("banner loaded from network ${adInfo?.networkId} (${adInfo?.adTag})")
            override fun adViewDidDisplayAd(bannerView: BannerView, adInfo: AdInfo?) = println("banner displayed")
            override fun adViewDidFailToDisplayAd(bannerView: BannerView, adInfo: AdInfo?, error: Error) = println("banner failed to display: ${error.message}")
            override fun adViewClicked(bannerView: BannerView, adInfo: AdInfo?) = println("banner clicked")
            override fun allNetworksFailedToDisplayAd(bannerView: BannerView) = println("banner: all networks failed to display")
        })
        banner.setRevenueDelegate(object : BIDRevenueDelegate {
            override fun didAdRevenue(revenueAdInfo: RevenueAdInfo) = with(revenueAdInfo) {
                println("revenue: $networkName $adTag $revenue ($precision)")
            }
        })
        // Called last, after the view is in the layout and both delegates are attached.
        banner.startAutoRefresh(30.0)
    }

    companion object {
        /**
         * Intent extra keys that ExampleHost fills when it builds the launch intent.
         */
        const val EXTRA_PUBID = "pubid"
        const val EXTRA_WATERFALL_URL = "waterfall_url"
        const val EXTRA_BID_URL = "bid_url"
        const val SHOW_ADS = 1
    }
}
