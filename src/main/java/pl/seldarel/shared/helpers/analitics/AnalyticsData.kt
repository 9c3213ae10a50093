package pl.seldarel.shared.helpers.analitics

import android.os.Handler
import android.os.Looper
import pl.seldarel.shared.player.StreamEventType

/**
 * An ad as the ad service reports it; duration in seconds.
 */
class AdInfo(val id: String, val name: String, val duration: Long)

/**
 * A program event as sent to Gemius; offset in seconds.
 */
class GemiusEventData(val event: StreamEventType, val programId: String, val offset: Int) {

    /**
     * The same event for the same program is one event, whatever its offset.
     */
    fun isEqual(other: GemiusEventData?): Boolean =
        other != null && other.event == event && other.programId == programId
}

/**
 * Sends APP_SONAR every few minutes while the player plays.
 */
class SonarEvent {

    private val handler = Handler(Looper.getMainLooper())
    private var running = false

    private val ping: Runnable = object : Runnable {
        override fun run() {
            AnalyticsManager.getInstance().sendEvent(AnalyticsEventConst.APP_SONAR)
            handler.postDelayed(this, INTERVAL)
        }
    }

    fun start() {
        if (running) return
        running = true
        handler.postDelayed(ping, INTERVAL)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(ping)
    }

    companion object {
        const val INTERVAL = 5 * 60 * 1000L
    }
}
