// Stand-in for the Gemius SDK's stream AdData (the SDK is not served here): the metadata of an ad
// registered with Player.newAd. Fields left null are not reported.
package com.gemius.sdk.stream

class AdData {

    enum class AdType {
        SPOT
    }

    var name: String? = null
    var duration: Int? = null
    var adType: AdType? = null
    var adFormat: Int? = null
    var resolution: String? = null
    var volume: Int? = null
}
