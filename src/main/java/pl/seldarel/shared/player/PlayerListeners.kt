/*
 * Callbacks the player code reports through: stream ends, player events and buffering timeouts.
 */
package pl.seldarel.shared.player

interface PlayerListener {
    fun streamEnded(stream: String)
}

interface PlayerEventListener {
    fun newEvent(item: StreamPlayerItem, event: StreamEventType)
}

interface BufferTimerListener {
    fun timeToCheckBufferingState()
}
