// Stand-in for the Gemius SDK's stream EventAdData (the SDK is not served here): the state sent
// with Player.adEvent. Fields left null are not reported.
package com.gemius.sdk.stream

class EventAdData {
    var autoPlay: Boolean? = null
    var resolution: String? = null
    var volume: Int? = null
    var adDuration: Int? = null
}
