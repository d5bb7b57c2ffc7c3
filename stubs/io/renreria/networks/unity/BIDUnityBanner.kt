package io.renreria.networks.unity

// Stands in for the Unity adapter library's banner ad, which UnityFactory loads by this name.

import android.graphics.Color
import io.renreria.networks.StandInBanner
import io.renreria.sdk.AdFormat
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol

class BIDUnityBanner(protocol: BIDBannerAdapterProtocol?, tag: String?, format: AdFormat?) :
    StandInBanner(protocol, tag, format, Color.BLUE)
