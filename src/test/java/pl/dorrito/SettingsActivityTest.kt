/*
 * Drives the settings screen under Robolectric against the local API server started in setUp. Each
 * test reaches SettingsActivity as a user would: MainActivity is built, the test waits for the
 * main model's stations to arrive, then clicks the settings menu item and builds the activity that
 * click asked to start. Every activity built is kept in controllers, so tearDown destroys them
 * newest first. The tests check each row's outgoing intent, dialog or toast, the ad-wait guard on
 * the default station row, and that the chosen station and the notifications flag outlast a new
 * preparation of AppAdministrator.
 */
package pl.dorrito

import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import pl.dorrito.ui.settings.SettingsActivity
import pl.seldarel.shared.helpers.AppAdministrator
import pl.seldarel.shared.player.PlayerState

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    /**
     * Every controller made through build, so tearDown destroys them even when an assertion fails
     * partway through a test.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun setUp() {
        TestServer.start()
    }

    @After
    fun tearDown() {
        // Reversed, so a SettingsActivity is destroyed before the MainActivity that launched it.
        controllers.reversed().forEach { it.destroy() }
    }

    /**
     * setup() runs the activity to resumed. The controller is registered before setup, so it is
     * destroyed later even if setup throws.
     */
    private fun <T : android.app.Activity> build(intent: Intent, type: Class<T>): T =
        Robolectric.buildActivity(type, intent).also { controllers.add(it) }.setup().get()

    /** MainActivity with its station group loaded, then its settings menu item. */
    private fun openSettings(): SettingsActivity {
        val main = build(Intent(), MainActivity::class.java)
        // The default station dialog lists the loaded stations, so settings must not open before
        // that answer lands. waitUntil pumps the main looper while other threads fetch it.
        waitUntil { AppAdministrator.getInstance().mainModel?.rawStations != null }
        shadowOf(main).clickMenuItem(R.id.action_settings)
        // Robolectric only records the intent the menu click started. nextStartedActivity pops
        // that intent, and building from it runs SettingsActivity with what the app would pass.
        return build(shadowOf(main).nextStartedActivity, SettingsActivity::class.java)
    }

    /**
     * Text of the default station row's label, read fresh on each call.
     */
    private fun SettingsActivity.label() = findViewById<TextView>(R.id.settings_defaultStation_textView).text.toString()

    @Test
    fun rowsOpenTheirScreensAndTheDefaultStationSurvivesARestart() {
        val settings = openSettings()
        val shadow = shadowOf(settings)
        // Each policy or terms row must start an intent whose data is exactly the mapped address;
        // two rows share one address. nextStartedActivity consumes one intent per click, so each
        // check reads the intent of its own click.
        mapOf(R.id.settings_private_policy to "https://rodo.publisher.example/#time-polityka-prywatnosci-cookies",
            R.id.settings_cookies_policy to "https://rodo.publisher.example/#time-polityka-prywatnosci-cookies",
            R.id.settings_term to "https://rodo.publisher.example/#time-regulamin-serwisow").forEach { (id, url) ->
            settings.findViewById<Button>(id).performClick()
            assertEquals(url, shadow.nextStartedActivity.data.toString())
        }
        settings.findViewById<Button>(R.id.settings_licences).performClick()
        // The licences row starts an explicit component with no data, so its class name is
        // compared instead.
        assertEquals("com.google.android.gms.oss.licenses.OssLicensesMenuActivity", shadow.nextStartedActivity.component!!.className)

        settings.findViewById<Button>(R.id.settings_cmp).performClick()
        // The consent row opens an alert dialog. The wait lets the positive button's close run on
        // the looper before the next row is tested.
        val consent = ShadowAlertDialog.getLatestAlertDialog()
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { !consent.isShowing }

        // With no saved station the label shows the app's own name, which the about toast names too.
        val appName = settings.label()
        // A fresh test starts with nothing saved, which is why the label read above holds the app
        // name.
        assertNull(AppAdministrator.getInstance().savedStationManager.getSavedStation())
        settings.findViewById<Button>(R.id.settings_about_app).performClick()
        // The year comes from today's clock, so the expected range moves with it; the spaces
        // before each newline are part of the toast.
        assertEquals("Aplikacja $appName \n© 2016-${Calendar.getInstance().get(Calendar.YEAR)} \n", ShadowToast.getTextOfLatestToast())
        val version = settings.findViewById<Button>(R.id.settings_version_info)
        version.performClick()
        // One pair compares two things at once: the version row's text and the toast its click
        // shows.
        assertEquals("WERSJA 4.11.0" to "102", version.text.toString() to ShadowToast.getTextOfLatestToast())

        settings.findViewById<Button>(R.id.settings_defaultStation).performClick()
        val list = ShadowAlertDialog.getLatestAlertDialog()
        // Item 1 is the second station in the dialog's list; clicking it also closes the dialog.
        shadowOf(list).clickOnItem(1)
        waitUntil { !list.isShowing }
        assertEquals("Modrzew Rock", settings.label())

        // AppAdministrator is prepared again before reading, so the station must outlast that
        // call. A newly built SettingsActivity must show it too.
        AppAdministrator.getInstance().prepareAdministrator(settings.application)
        assertEquals("Modrzew Rock", AppAdministrator.getInstance().savedStationManager.getSavedStation()?.name)
        assertEquals("Modrzew Rock", build(Intent(), SettingsActivity::class.java).label())
    }

    @Test
    fun whileAnAdIsWaitingTheStationRowShowsTheAdInfo() {
        val settings = openSettings()
        // The state is set directly, with no playback, to put the player in its ad wait.
        AppAdministrator.getInstance().streamPlayer!!.state.value = PlayerState.WAITING_FOR_ADS_END
        val before = ShadowAlertDialog.getLatestAlertDialog()
        settings.findViewById<Button>(R.id.settings_defaultStation).performClick()
        assertEquals(settings.getString(R.string.settings_ad_info), ShadowToast.getTextOfLatestToast())
        // The latest dialog is still the one from before the click, so no station list was opened.
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog())
        assertNull(AppAdministrator.getInstance().savedStationManager.getSavedStation())
    }

    @Test
    fun theNotificationsSwitchShowsAndSavesTheFlag() {
        val settings = openSettings()
        val switch = settings.findViewById<Switch>(R.id.settings_notificationsSwitch)
        // With nothing saved, the switch starts on.
        assertEquals(true, switch.isChecked)
        // A click toggles the switch, and the screen stores the new flag. Re-preparing
        // AppAdministrator and building a new screen then prove the flag was kept.
        switch.performClick()
        AppAdministrator.getInstance().prepareAdministrator(settings.application)
        assertFalse(AppAdministrator.getInstance().isNotificationOn())
        assertFalse(build(Intent(), SettingsActivity::class.java).findViewById<Switch>(R.id.settings_notificationsSwitch).isChecked)
    }
}
