/*
 * The kinds of rows a mixed list can hold.
 */
package pl.seldarel.shared.models

enum class ListViewType {
    ITEM, HEADER, BANNER
}
