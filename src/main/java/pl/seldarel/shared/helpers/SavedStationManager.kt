/*
 * Stores one Station as JSON in private shared preferences and reads it back. It returns null when
 * nothing was saved.
 */
package pl.seldarel.shared.helpers

import android.content.Context
import com.google.gson.Gson
import pl.seldarel.shared.models.Station

/**
 * Keeps the default station chosen in the settings.
 */
class SavedStationManager(context: Context) {

    private val preferences = context.getSharedPreferences("SAVED_STATION_PREF", Context.MODE_PRIVATE)

    fun getSavedStation(): Station? =
        preferences.getString(SAVED_STATION, null)?.let { Gson().fromJson(it, Station::class.java) }

    fun saveStation(station: Station) {
        // commit writes before returning, so a read right after sees the new station.
        preferences.edit().putString(SAVED_STATION, Gson().toJson(station)).commit()
    }

    private companion object {
        const val SAVED_STATION = "SAVED_STATION"
    }
}
