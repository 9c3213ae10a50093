/*
 * A named set of shows, and a deep link target made of a show with an optional episode.
 */
package pl.seldarel.shared.models

import pl.seldarel.shared.models.spreaker.Show

class PodcastGroup(var name: String = "", var shows: List<Show> = listOf())

class DeepLinkPodcastInfo(var showId: Long = 0, var episodeId: Long? = null)
