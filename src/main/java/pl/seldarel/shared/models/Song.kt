/*
 * A song with its artists. For example, artists A and B with the name X give the short description
 * "A, B - X".
 */
package pl.seldarel.shared.models

class Song(
    var id: String = "",
    var name: String = "",
    var image: String? = null,
    var artists: List<String> = listOf()
) {
    val artistsDescription: String
        get() = artists.joinToString(", ")

    val shortDescription: String
        get() = "$artistsDescription - $name"
}
