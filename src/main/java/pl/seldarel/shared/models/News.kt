/*
 * Items of the news and contest feeds, and the wrappers that match their JSON shape.
 */
package pl.seldarel.shared.models

import java.text.SimpleDateFormat
import java.util.Locale
import pl.seldarel.shared.extensions.toDate

class News(
    var id: String = "",
    var name: String = "",
    var note_link: String = "",
    var image: String? = null,
    var publication_date: String = ""
) {
    /**
     * Empty when toDate gives null. Otherwise the date is shown as day, month and year, with a
     * two-digit day and month.
     */
    fun publicationDateString(): String =
        publication_date.toDate()?.let { SimpleDateFormat("dd.MM.yyyy", Locale("pl", "PL")).format(it) } ?: ""
}

class Contest(
    var id: String = "",
    var name: String = "",
    var note_link: String = "",
    var image: String? = null,
    var rules: String? = null
)

/**
 * The feeds return objects.items, so these classes mirror that nesting for Gson.
 */
class ItemsList<T>(var items: MutableList<T> = mutableListOf())

class NewsResponse(var objects: ItemsList<News> = ItemsList())

class ContestResponse(var objects: ItemsList<Contest> = ItemsList())
