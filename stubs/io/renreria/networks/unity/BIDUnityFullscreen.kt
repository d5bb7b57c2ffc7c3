package io.renreria.networks.unity

// Stands in for the Unity adapter library's fullscreen ad, which UnityFactory loads by this name.

import io.renreria.networks.StandInFullscreen
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol

class BIDUnityFullscreen(protocol: BIDFullscreenAdapterProtocol?, tag: String?, isRewarded: Boolean) :
    StandInFullscreen(protocol, tag, isRewarded)
