/*
 * Builds the settings screen, wiring each button in onCreate to an action and an analytics event:
 * legal pages open in an external viewer through openUrl, licences open the OSS licences screen,
 * and the consent button shows a CMPManager dialog. The default-station row shows the saved
 * station and opens a StationListView picker, which reports back through stationSelected, unless
 * the stream player is waiting for ads to end. The notification switch reads and writes the flag
 * kept by the application's administrator.
 */
package pl.dorrito.ui.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import java.util.Calendar
import pl.seldarel.shared.helpers.AppAdministrator
import pl.seldarel.shared.helpers.CMPListener
import pl.seldarel.shared.helpers.CMPManager
import pl.seldarel.shared.helpers.MyApplication
import pl.seldarel.shared.helpers.analitics.AnalyticsEventConst
import pl.seldarel.shared.helpers.analitics.AnalyticsManager
import pl.seldarel.shared.models.ScreenName
import pl.seldarel.shared.models.Station
import pl.seldarel.shared.player.PlayerState
import pl.seldarel.shared.ui.StationListView
import pl.seldarel.shared.ui.StationListViewListener
import pl.dorrito.R

class SettingsActivity : AppCompatActivity(), CMPListener, StationListViewListener {

    /**
     * Runs on every return to the foreground, so a screen view is reported each time, while the
     * event in onCreate is sent once per creation.
     */
    override fun onResume() {
        super.onResume()
        AnalyticsManager.getInstance().sendScreen(ScreenName.SETTINGS)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        AnalyticsManager.getInstance().sendEvent(AnalyticsEventConst.SCREEN_SETTINGS)

        findViewById<ImageButton>(R.id.closeButton).setOnClickListener { finish() }

        // The privacy and cookies buttons open the same page but send different analytics events.
        findViewById<Button>(R.id.settings_private_policy).setOnClickListener {
            AnalyticsManager.getInstance().sendEvent(AnalyticsEventConst.SETTINGS_PRIVACY_POLICY)
            openUrl("https://rodo.publisher.example/#time-polityka-prywatnosci-cookies")
        }
        findViewById<Button>(R.id.settings_cookies_policy).setOnClickListener {
            AnalyticsManager.getInstance().sendEvent(AnalyticsEventConst.SETTINGS_COOKIES_POLICY)
            openUrl("https://rodo.publisher.example/#time-polityka-prywatnosci-cookies")
        }
        findViewById<Button>(R.id.settings_licences).setOnClickListener {
            AnalyticsManager.getInstance().sendEvent(AnalyticsEventConst.SETTINGS_LICENCES)
            // Both an event and a screen view are sent before the library's licences activity
            // starts.
            AnalyticsManager.getInstance().sendScreen(ScreenName.LICENCES)
            val intent = Intent(this, OssLicensesMenuActivity::class.java)
            startActivity(intent)
        }
        findViewById<Button>(R.id.settings_term).setOnClickListener {
            AnalyticsManager.getInstance().sendEvent(AnalyticsEventConst.SETTINGS_TERM)
            openUrl("https://rodo.publisher.example/#time-regulamin-serwisow")
        }
        findViewById<Button>(R.id.settings_cmp).setOnClickListener {
            AnalyticsManager.getInstance().sendScreen(ScreenName.CMP)
            // A new CMPManager is built on each click, with this activity as both context and
            // listener; its cmpFinished callback is left empty below.
            val cmpManager = CMPManager(this, this)
            cmpManager.show()
        }
        findViewById<Button>(R.id.settings_about_app).setOnClickListener {
            AnalyticsManager.getInstance().sendEvent(AnalyticsEventConst.SETTINGS_ABOUT_APP)
            val toast = Toast.makeText(this, "Aplikacja VOX FM \n©" + " 2016-" + Calendar.getInstance().get(Calendar.YEAR) + " \n", Toast.LENGTH_LONG)
            toast.show()
        }

        // Shows the saved station's name, falling back to a fixed default label when none is
        // saved.
        findViewById<TextView>(R.id.settings_defaultStation_textView).text = (application as MyApplication).administrator.savedStationManager.getSavedStation()?.name ?: "VOX FM"

        findViewById<Button>(R.id.settings_defaultStation).setOnClickListener {
            // While the player waits for an ad to end, the picker is withheld and a toast explains
            // why; a null player or state compares unequal and so opens the picker.
            if (AppAdministrator.getInstance().streamPlayer?.state?.value == PlayerState.WAITING_FOR_ADS_END) {
                showAdInfo()
            } else {
                showStationsList()
            }
        }

        // The initial state is set before the listener is attached, so restoring it sends no
        // analytics event and writes nothing back.
        findViewById<Switch>(R.id.settings_notificationsSwitch).isChecked = (application as MyApplication).administrator.isNotificationOn()

        // Each toggle sends an event and persists the new value through the administrator.
        findViewById<Switch>(R.id.settings_notificationsSwitch).setOnCheckedChangeListener { _, isChecked ->
            AnalyticsManager.getInstance().sendEvent(AnalyticsEventConst.SETTINGS_PUSH)
            (application as MyApplication).administrator.saveNotification(isChecked)
        }

        findViewById<Button>(R.id.settings_version_info).text = "WERSJA 4.11.0"
        findViewById<Button>(R.id.settings_version_info).setOnClickListener { Toast.makeText(this, "102", Toast.LENGTH_LONG).show() }
    }

    private fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)   // missing 'http://' will cause crashed
        startActivity(intent)
    }

    private fun showStationsList() {
        val listView = StationListView(this, this)
        // The picker is shown only when the main model and its raw station list exist, and it
        // opens on the first raw station.
        AppAdministrator.getInstance().mainModel?.rawStations?.let {listView.showStationListWithStation(it.first()) }
    }

    private fun showAdInfo() {
        Toast.makeText(  this, R.string.settings_ad_info, Toast.LENGTH_LONG).show()
    }

    override fun cmpFinished() {}

    /**
     * Called back by the picker; only the label is updated here.
     */
    override fun stationSelected(station: Station ) {
        findViewById<TextView>(R.id.settings_defaultStation_textView).text = station.name
    }
}
