/*
 * Each fetch replaces what was kept for it and then notifies a copy of the registered listeners. A
 * failed or empty answer is treated as an empty list, so it also empties what was kept. Shows are
 * kept as one list for the last app asked for, and episodes are kept per show id.
 */
package pl.seldarel.shared.helpers

import pl.seldarel.shared.models.spreaker.Episode
import pl.seldarel.shared.models.spreaker.Show
import pl.seldarel.shared.network.PodcastApiClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Loads shows and episodes from the podcast API and keeps what it loaded for look-ups by id.
 */
class PodcastProvider {

    private val listeners = mutableListOf<PodcastProviderListener>()
    private var shows: List<Show> = listOf()
    private val episodes = mutableMapOf<Long, List<Episode>>()

    fun addListener(listener: PodcastProviderListener) {
        // A listener added twice is kept once, so it is notified once per answer.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: PodcastProviderListener) {
        listeners.remove(listener)
    }

    fun fetchShows(app: TimeApp) {
        PodcastApiClient.INSTANCE.getShows(app.name).enqueue(callback { list ->
            shows = list
            // Iterates over a copy so that a listener may remove itself inside its callback
            // without breaking the loop.
            listeners.toList().forEach { it.showListReady(list) }
        })
    }

    fun fetchEpisodes(showId: Long) {
        PodcastApiClient.INSTANCE.getEpisodes(showId).enqueue(callback { list ->
            episodes[showId] = list
            listeners.toList().forEach { it.episodesReady(list) }
        })
    }

    fun getShowWithId(id: Long): Show? = shows.firstOrNull { it.showId == id }

    /**
     * Searches the episodes of every show loaded so far, and the first match wins.
     */
    fun getEpisodeWithId(id: Long): Episode? = episodes.values.flatten().firstOrNull { it.episodeId == id }

    /**
     * A failed request or one without a body gives an empty list.
     */
    private fun <T> callback(ready: (List<T>) -> Unit) = object : Callback<List<T>> {
        override fun onResponse(call: Call<List<T>>, response: Response<List<T>>) {
            ready(response.body() ?: listOf())
        }

        override fun onFailure(call: Call<List<T>>, t: Throwable) {
            ready(listOf())
        }
    }

    companion object {
        private val instance = PodcastProvider()

        fun getInstance(): PodcastProvider = instance
    }
}
