/*
 * Shows the loaded stations in a single-choice dialog. Picking one saves it, tells the listener
 * and closes the dialog.
 */
package pl.seldarel.shared.ui

import android.app.Activity
import android.app.AlertDialog
import pl.seldarel.shared.helpers.AppAdministrator
import pl.seldarel.shared.models.Station

interface StationListViewListener {
    fun stationSelected(station: Station)
}

/**
 * A dialog with the group's stations: the one picked is saved as the default station.
 */
class StationListView(private val activity: Activity, private val listener: StationListViewListener) {

    var dialog: AlertDialog? = null

    fun showStationListWithStation(station: Station) {
        // Shows no dialog before the main model is loaded. indexOf gives -1 for a station not in
        // the list, and then no row is checked.
        val stations = AppAdministrator.getInstance().mainModel?.rawStations ?: return
        dialog = AlertDialog.Builder(activity)
            .setSingleChoiceItems(stations.map { it.name }.toTypedArray(), stations.indexOf(station)) { dialog, which ->
                val selected = stations[which]
                // Saving comes before the listener call, so the listener already sees the new
                // default.
                AppAdministrator.getInstance().savedStationManager.saveStation(selected)
                listener.stationSelected(selected)
                dialog.dismiss()
            }
            .show()
    }
}
