// Stand-in for the Gemius SDK's stream EventProgramData (the SDK is not served here): the state
// sent with Player.programEvent. Fields left null are not reported.
package com.gemius.sdk.stream

class EventProgramData {
    var autoPlay: Boolean? = null
    var resolution: String? = null
    var volume: Int? = null
}
