/*
 * A podcast show as PodcastApiClient.getShows returns it.
 */
package pl.seldarel.shared.models.spreaker

class Show(var showId: Long = 0, var title: String = "", var image: String? = null)
