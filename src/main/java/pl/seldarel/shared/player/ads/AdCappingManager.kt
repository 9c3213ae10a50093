package pl.seldarel.shared.player.ads

import android.os.SystemClock
import pl.seldarel.shared.helpers.analitics.AdInfo
import pl.seldarel.shared.player.StreamEventType

interface GamServiceListener {
    fun allAdsFinished(success: Boolean)
    fun adEvent(eventType: StreamEventType, ad: AdInfo, offset: Int)
}

/**
 * Decides whether a preroll plays. After a preroll played for a key (a station's stream or a
 * podcast show), no other plays for that key within the capping period; setCappingNow starts a
 * period for every key. A preroll is asked for once per start of listening: until the player stops
 * (adStopped) or new podcast content comes (newPlayerContent), the same key gets none again.
 */
class AdCappingManager(private val cappingPeriod: Long = CAPPING_PERIOD) {

    private val playedAt = mutableMapOf<String, Long>()
    private var cappedAllAt: Long? = null
    private var askedKey: String? = null

    private fun now() = SystemClock.elapsedRealtime()

    private fun inPeriod(time: Long?) = time != null && now() - time < cappingPeriod

    /**
     * True: play the preroll for this key.
     */
    fun playAd(key: String): Boolean {
        if (askedKey == key || inPeriod(cappedAllAt) || inPeriod(playedAt[key])) return false
        askedKey = key
        return true
    }

    fun adPlayedSuccessfully(key: String) {
        playedAt[key] = now()
    }

    fun adStopped() {
        askedKey = null
    }

    fun newPlayerContent() {
        askedKey = null
    }

    fun setCappingNow() {
        cappedAllAt = now()
    }

    companion object {
        const val CAPPING_PERIOD = 15 * 60 * 1000L
    }
}
