package io.renreria.sdk

import org.junit.Assert.assertEquals
import org.junit.Test

class ConfigurationTest {

    @Test
    fun keyAndTagsForOneNetworkBuildOneSettingsEntry() {
        val config = BIDConfiguration()
        config.setSDKKey("key-1", BIDNetworkId.unity, "app-1")
        config.setAdTag("tag-a", null, BIDNetworkId.unity, AdFormat.interstitial, 1.5, false)
        config.setAdTag("tag-b", "part", BIDNetworkId.unity, AdFormat.rewarded, 2.0, true, 0.4)
        config.setSDKKey("key-2", BIDNetworkId.unity)

        assertEquals(1, config.userNetworksSettings.size)
        val settings = config.userNetworksSettings[0][3]!!
        assertEquals("key-2", settings.sdkKey)
        assertEquals("tag-a", settings.interstitials!!.single().adTag)
        val rewarded = settings.rewarded!!.single()
        assertEquals("tag-b#part", rewarded.adTag)
        assertEquals(true, rewarded.isInAppBidding)
    }
}
