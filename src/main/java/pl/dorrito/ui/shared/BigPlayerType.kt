/*
 * Enumerates the two kinds a big player can be: stream or podcast.
 */
package pl.dorrito.ui.shared

enum class BigPlayerType {
    STREAM, PODCAST
}
