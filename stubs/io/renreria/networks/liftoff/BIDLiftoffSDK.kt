package io.renreria.networks.liftoff

// Stands in for the Liftoff adapter library's SDK adapter, which LiftOffAdapterFactory loads by
// this name.

import io.renreria.networks.StandInSdk
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

class BIDLiftoffSDK(protocol: BIDNetworkAdapterProtocol?, appId: String?, appSignature: String?) :
    StandInSdk(protocol, appId, appSignature)
