/*
 * Wraps one AudioFocusRequest for permanent focus and turns focus losses into player stops.
 */
package pl.seldarel.shared.player

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

/**
 * Holds audio focus while the player plays; losing it stops the player.
 */
class AudioFocusWrapper(
    private val attributes: AudioAttributes,
    private val audioManager: AudioManager,
    private val player: StreamPlayer
) : AudioManager.OnAudioFocusChangeListener {

    /**
     * Built once, so that abandonAudioFocus releases the same request that was granted.
     */
    private val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(attributes)
        .setOnAudioFocusChangeListener(this)
        .build()

    /**
     * A delayed grant counts as refused, as does a failed request.
     */
    fun requestAudioFocus(): Boolean =
        audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED

    fun abandonAudioFocus() {
        audioManager.abandonAudioFocusRequest(request)
    }

    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            // A loss that only asks the player to duck is not listed, so the player keeps playing
            // then.
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> player.stop()
        }
    }
}
