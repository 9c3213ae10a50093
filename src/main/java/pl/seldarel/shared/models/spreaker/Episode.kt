/*
 * A podcast episode with helpers for display and for analytics names.
 */
package pl.seldarel.shared.models.spreaker

import pl.seldarel.shared.helpers.LabelGenerator
import pl.seldarel.shared.models.escapeName

/**
 * duration is in milliseconds.
 */
class Episode(
    var episodeId: Long = 0,
    var showId: Long = 0,
    var title: String = "",
    var imageUrl: String? = null,
    var imageOriginalUrl: String? = null,
    var duration: Long = 0,
    var playbackUrl: String = ""
) {
    /**
     * Milliseconds become whole seconds first, so 90500 gives 90 and then "1:30".
     */
    fun durationDescription(): String = LabelGenerator.durationDescription(duration / 1000)

    fun escapedName(): String = escapeName(title)

    /**
     * Gemius takes names of at most 64 characters.
     */
    fun escapedNameForGemius(): String = escapedName().take(64)
}
