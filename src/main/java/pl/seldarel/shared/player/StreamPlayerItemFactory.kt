/*
 * Turns a station or a podcast episode into the StreamPlayerItem the player takes.
 */
package pl.seldarel.shared.player

import pl.seldarel.shared.helpers.AppAdministrator
import pl.seldarel.shared.models.Station
import pl.seldarel.shared.models.spreaker.Episode

class StreamPlayerItemFactory {

    /**
     * A station has no parent and no length. Its image fills both logo and thumbnail, and castUrl
     * becomes the secondary URL.
     */
    fun getItem(station: Station): StreamPlayerItem = StreamPlayerItem(
        PlayerContent.STREAM, station.id.toString(), null, null, station.name, station.image,
        station.image, station.streamUrl, station.castUrl, station.gamTag
    )

    /**
     * Duration is divided by 1000 and truncated, so 45999 becomes 45 seconds. The ad tag is looked
     * up by episode id.
     */
    fun getItem(episode: Episode): StreamPlayerItem = StreamPlayerItem(
        PlayerContent.PODCAST, episode.episodeId.toString(), episode.showId.toString(),
        (episode.duration / 1000).toInt(), episode.title, episode.imageUrl, episode.imageOriginalUrl,
        episode.playbackUrl, null,
        AppAdministrator.getInstance().podcastAdWithId(episode.episodeId.toString())
    )
}
