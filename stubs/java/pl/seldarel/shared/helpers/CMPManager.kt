// Stand-in for the consent-management platform (CMP) SDK, which is not part of this build: a plain
// dialog saying so, whose OK button reports the CMP as finished.
package pl.seldarel.shared.helpers

import android.app.Activity
import android.app.AlertDialog

class CMPManager(private val activity: Activity, private val listener: CMPListener) {

    var dialog: AlertDialog? = null

    fun show() {
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Ustawienia prywatności")
            .setMessage("Ta wersja aplikacji nie zawiera platformy zarządzania zgodami, więc nie ma tu ustawień do zmiany.")
            .setCancelable(false)
            .setPositiveButton("OK") { shown, _ ->
                shown.dismiss()
                listener.cmpFinished()
            }
            .create()
        this.dialog = dialog
        dialog.show()
    }
}
