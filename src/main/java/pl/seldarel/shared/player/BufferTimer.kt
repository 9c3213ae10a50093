package pl.seldarel.shared.player

import java.util.Timer
import kotlin.concurrent.schedule

/**
 * Calls back once, on a timer thread, when a buffering start has not finished in time.
 */
class BufferTimer(private val listener: BufferTimerListener, private val timeout: Long = TIMEOUT) {

    private var timer: Timer? = null

    fun startBuffering() {
        timer?.cancel()
        timer = Timer("BufferTimer", true).apply {
            schedule(timeout) { listener.timeToCheckBufferingState() }
        }
    }

    companion object {
        const val TIMEOUT = 20 * 1000L
    }
}
