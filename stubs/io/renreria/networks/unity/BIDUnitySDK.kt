package io.renreria.networks.unity

// Stands in for the Unity adapter library's SDK adapter, which UnityFactory loads by this name.

import io.renreria.networks.StandInSdk
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

class BIDUnitySDK(protocol: BIDNetworkAdapterProtocol?, appId: String?, appSignature: String?) :
    StandInSdk(protocol, appId, appSignature)
