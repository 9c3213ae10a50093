// Stand-in for the Gemius SDK's stream PlayerData (the SDK is not served here): the player's
// default resolution and volume, used by Player when a hit's own data leaves them null.
package com.gemius.sdk.stream

class PlayerData {
    var volume: Int? = null
    var resolution: String? = null
}
