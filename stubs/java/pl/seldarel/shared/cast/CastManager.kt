// Stand-in for a Google Cast receiver device (no cast framework in this build): it keeps the loaded
// url and a playback position that advances with SystemClock.elapsedRealtime while playing.
package pl.seldarel.shared.cast

import android.os.SystemClock

class CastManager {

    var loadedUrl: String? = null

    var isPlaying: Boolean = false
        private set

    /**
     * Position in ms at baseTime, the elapsedRealtime of the last load, seek or pause.
     */
    private var basePosition = 0L
    private var baseTime = 0L

    fun loadRemoteMedia(url: String, startOffset: Long) {
        loadedUrl = url
        basePosition = startOffset.coerceAtLeast(0L)
        baseTime = SystemClock.elapsedRealtime()
        isPlaying = true
    }

    fun pauseCast() {
        basePosition = getPosition()
        baseTime = SystemClock.elapsedRealtime()
        isPlaying = false
    }

    fun seek(position: Long) {
        basePosition = position.coerceAtLeast(0L)
        baseTime = SystemClock.elapsedRealtime()
    }

    fun getPosition(): Long {
        return if (isPlaying) basePosition + (SystemClock.elapsedRealtime() - baseTime) else basePosition
    }
}
