/*
 * Formats Unix-second timestamps as Polish-locale dates or times, parses offset timestamps into
 * Date, posts work to a fragment's activity UI thread, and converts dp to pixels.
 */
package pl.seldarel.shared.extensions

import android.content.res.Resources
import androidx.fragment.app.Fragment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Long.toDateString(): String {
    // Seconds times 1000 gives the milliseconds Date expects.
    return SimpleDateFormat("yyyy-MM-dd", Locale("pl", "PL")).format(Date(this * 1000))
}

fun Long.toHourString(): String {
    return SimpleDateFormat("HH:mm:ss", Locale("pl", "PL")).format(Date(this * 1000))
}

/**
 * Returns null when parsing fails.
 */
fun String.toDate(): Date? {
    var date: Date? = null
    try {
        date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale("pl", "PL")).parse(this)
    } catch (e: Exception) {}
    return date
}

fun Fragment?.runOnUiThread(action: () -> Unit) {
    this ?: return
    activity?.runOnUiThread(action)
}

val Int.dp: Int
    get() =  (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
