/*
 * Callback interfaces that tie the shared helpers to screens, plus the list of apps the code
 * serves.
 */
package pl.seldarel.shared.helpers

import pl.seldarel.shared.models.spreaker.Episode
import pl.seldarel.shared.models.spreaker.Show

enum class TimeApp {
    /**
     * PodcastProvider.fetchShows sends the constant's name as the app path segment, so renaming a
     * constant changes the request.
     */
    SuperNova, EskaRock, DorriTo, RadioEska, VibeFm
}

interface AppAdminObservable {
    fun addListener(observer: AppAdministratorListener)
    fun removeListener(observer: AppAdministratorListener)
    fun castRestored()
    fun modelRefreshed()
}

interface AppAdministratorListener {
    fun castRestored()
    fun needRefreshStationList()
}

interface MainModelManagerListener {
    fun mainModelReady()
    fun mainModelFailed()
}

/**
 * Callers implement the callback they wait for.
 */
interface PodcastProviderListener {
    fun showListReady(list: List<Show>) {}
    fun episodesReady(episodes: List<Episode>) {}
}

interface CMPListener {
    fun cmpFinished()
}
