/*
 * Plain JUnit tests of BIDConfiguration's per-network settings. They check how repeated key and
 * tag calls for one network fold into a single settings entry, and how merging server JSON fills
 * that entry's tag lists.
 */
package io.renreria.sdk

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class ConfigurationTest {

    @Test
    fun keyAndTagsForOneNetworkBuildOneSettingsEntry() {
        val config = BIDConfiguration()
        config.setSDKKey("key-1", BIDNetworkId.unity, "app-1")
        config.setAdTag("tag-a", null, BIDNetworkId.unity, AdFormat.interstitial, 1.5, false)
        config.setAdTag("tag-b", "part", BIDNetworkId.unity, AdFormat.rewarded, 2.0, true, 0.4)
        // A second key for the same network is expected to replace the first, not add an entry,
        // and to keep the tags set in between.
        config.setSDKKey("key-2", BIDNetworkId.unity)

        assertEquals(1, config.userNetworksSettings.size)
        val settings = config.userNetworksSettings[0][3]!!
        assertEquals("key-2", settings.sdkKey)
        assertEquals("tag-a", settings.interstitials!!.single().adTag)
        val rewarded = settings.rewarded!!.single()
        // A tag given with a second part is expected back joined by '#': "tag-b" and "part" give
        // "tag-b#part".
        assertEquals("tag-b#part", rewarded.adTag)
        assertEquals(true, rewarded.isInAppBidding)
    }

    @Test
    fun aKeyTheAppSetsTakesTheTagListsTheServerSendsForItsNetwork() {
        val config = BIDConfiguration()
        config.setSDKKey("unity-game-1", BIDNetworkId.unity)
        val settings = config.userNetworksSettings[0][3]!!

        // The JSON's app id matches the key set above. One tag list is a single object and the
        // other an array, and both are expected to become the settings' lists.
        settings.merge(JSONObject("""{"network": {"uid": 3, "creds": {"a": {"uid": "unity-game-1"},
            "i": {"tag": "i-1", "iab": 0}, "r": [{"tag": "r-1", "iab": 0}, {"tag": "r-2", "iab": 1}]}}}"""))

        assertEquals(listOf("i-1"), settings.interstitials!!.map { it.adTag })
        assertEquals(listOf("r-1", "r-2"), settings.rewarded!!.map { it.adTag })
    }
}
