/*
 * While a station is observed, each API answer is stored as the current song and pushed to the
 * lock screen listener. Each answer also schedules the next request REFRESH ms later. A failure
 * only schedules the retry, and the loop ends once the observed station changes or is cleared.
 */
package pl.seldarel.shared.helpers.playlist

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import pl.seldarel.shared.models.Song
import pl.seldarel.shared.network.EskaApiClient
import pl.seldarel.shared.player.StreamPlayerItem
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

interface NowPlayingServiceListener {
    fun updateLockScreenPlayer(title: String?, subtitle: String, image: Bitmap?, imageUrl: String?)
}

/**
 * Follows the current song of the playing station: asks the API now and then every REFRESH ms,
 * and hands each answer to the lock screen player.
 */
class NowPlayingService {

    var lockScreenPlayerListener: NowPlayingServiceListener? = null
    private var currentSong: Song? = null
    private var station: StreamPlayerItem? = null
    private val handler = Handler(Looper.getMainLooper())
    private val refresh = Runnable { fetchCurrentSong() }

    fun observePlayingStation(item: StreamPlayerItem) {
        // Cancelling the pending refresh first keeps only one scheduled refresh queued.
        handler.removeCallbacks(refresh)
        station = item
        // Cleared so the lock screen does not show the previous station's song in the meantime.
        currentSong = null
        fetchCurrentSong()
    }

    fun stopObservePlayingStation() {
        handler.removeCallbacks(refresh)
        station = null
        // Answers still in flight are then ignored, since station no longer matches.
        currentSong = null
    }

    fun updatePlayerWithCurrentSong() {
        val item = station ?: return
        // With no song yet, the subtitle is empty and the image falls back to the station logo.
        lockScreenPlayerListener?.updateLockScreenPlayer(item.title, currentSong?.shortDescription ?: "", null, currentSong?.image ?: item.logo)
    }

    private fun fetchCurrentSong() {
        val item = station ?: return
        EskaApiClient.INSTANCE.getCurrentSong(item.itemId.toInt()).enqueue(object : Callback<Song> {
            override fun onResponse(call: Call<Song>, response: Response<Song>) {
                // Drops answers for a station no longer observed, which also ends that loop.
                if (station != item) return
                // An empty body clears the song rather than keeping the old one.
                currentSong = response.body()
                updatePlayerWithCurrentSong()
                handler.postDelayed(refresh, REFRESH)
            }

            override fun onFailure(call: Call<Song>, t: Throwable) {
                if (station == item) handler.postDelayed(refresh, REFRESH)
            }
        })
    }

    companion object {
        const val REFRESH = 30 * 1000L
    }
}
