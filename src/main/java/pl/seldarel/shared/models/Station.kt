package pl.seldarel.shared.models

class Station(
    var id: Int = 0,
    var name: String = "",
    var image: String? = null,
    var streamUrl: String = "",
    var castUrl: String? = null,
    var gamTag: String? = null
) {
    fun escapedName(): String = escapeName(name)
}

/**
 * Analytics names: lower case, spaces as "_", nothing but letters, digits and "_".
 */
internal fun escapeName(name: String): String =
    name.trim().lowercase().replace(Regex("\\s+"), "_").replace(Regex("[^\\p{L}\\p{N}_]"), "")
