package pl.seldarel.shared.player

import pl.seldarel.shared.models.escapeName

/**
 * What the player plays. Two items for the same content are equal: offset and subtitle change
 * while it plays and are left out of equality. offset and length are in seconds.
 */
data class StreamPlayerItem(
    val content: PlayerContent,
    val itemId: String,
    val parentId: String?,
    val length: Int?,
    val title: String?,
    val logo: String?,
    val thumbnail: String?,
    val sourceURL: String,
    val secondaryURL: String?,
    val gamTag: String?
) {
    var offset: Int = 0
    var subtitle: String? = null

    fun escapedName(): String = escapeName(title ?: itemId)

    /**
     * Gemius takes names of at most 64 characters.
     */
    fun cropNameForGemius(): String = (title ?: itemId).take(64)

    fun getAnalyticName(): String = escapedName()
}
