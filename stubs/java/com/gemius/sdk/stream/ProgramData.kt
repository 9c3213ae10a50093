// Stand-in for the Gemius SDK's stream ProgramData (the SDK is not served here): the metadata of a
// program registered with Player.newProgram. Fields left null are not reported.
package com.gemius.sdk.stream

class ProgramData {

    enum class ProgramType {
        AUDIO
    }

    var name: String? = null
    /**
     * Seconds; -1 for a live stream.
     */
    var duration: Int? = null
    var programType: ProgramType? = null
    var transmissionType: Int? = null
    var programGenre: Int? = null
    var transmissionChannel: String? = null
    var transmissionStartTime: String? = null
    var resolution: String? = null
    var volume: Int? = null
    var series: String? = null
}
