/*
 * Player state, content kind, playback target and analytics event kinds shared by the player code.
 */
package pl.seldarel.shared.player

enum class PlayerState {
    UNKNOWN, STOPPED, PLAYING, BUFFERING, WAITING_FOR_ADS_END
}

enum class PlayerContent {
    STREAM, PODCAST
}

enum class PlaybackLocation {
    LOCAL, REMOTE
}

enum class StreamEventType {
    NEW_PROGRAM, PLAY, PAUSE, STOP, SEEK, COMPLETE, CLOSE
}
