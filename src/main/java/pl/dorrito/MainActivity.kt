/*
 * Builds the stream player before anything else, publishes it on AppAdministrator and hands it to
 * screens through getPlayer and setFragmentListener. It starts loading the station group, whose
 * result comes back through mainModelReady or mainModelFailed and is stored on the administrator
 * for the screens to read. Navigation always goes through selectMenuItem, which is reached from
 * the options menu, from a DESTINATION extra at launch, and from onNewIntent when a notification's
 * PendingIntent reaches the running activity. Player events go on to analytics through newEvent.
 */
package pl.dorrito

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import pl.dorrito.ui.settings.SettingsActivity
import pl.seldarel.shared.activities.MainActivityInterface
import pl.seldarel.shared.activities.RootMainActivity
import pl.seldarel.shared.helpers.AppAdministrator
import pl.seldarel.shared.helpers.MainModelManager
import pl.seldarel.shared.helpers.MainModelManagerListener
import pl.seldarel.shared.helpers.MediaSessionProvider
import pl.seldarel.shared.helpers.analitics.AnalyticsEventConst
import pl.seldarel.shared.helpers.analitics.AnalyticsManager
import pl.seldarel.shared.player.PlayerEventListener
import pl.seldarel.shared.player.StreamEventType
import pl.seldarel.shared.player.StreamPlayer
import pl.seldarel.shared.player.StreamPlayerItem
import pl.seldarel.shared.player.ads.GamService

/**
 * The launcher: owns the player, loads the station group and switches the menu screens.
 */
class MainActivity : RootMainActivity(), MainModelManagerListener, PlayerEventListener {

    private lateinit var player: StreamPlayer
    private val mainModelManager = MainModelManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        val administrator = AppAdministrator.getInstance()
        // The session comes from the process-wide provider, so a recreated activity reuses the
        // same media session instead of making a second one.
        player = StreamPlayer(applicationContext, MediaSessionProvider.getInstance().getSession(this))
        player.mainActivity = this
        player.eventListener = this
        player.gamService = GamService(this, player)
        administrator.streamPlayer = player

        // The player is built and registered before super.onCreate because restored fragments are
        // recreated inside it and may ask for the player at once through getPlayer or
        // setFragmentListener. At that point the lateinit field would otherwise still be unset.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        AnalyticsManager.getInstance().sendEvent(AnalyticsEventConst.APP_START)

        // The listener is set before the fetch so that a result delivered at once is not missed.
        mainModelManager.listener = this
        mainModelManager.fetchMainModel(STATION_GROUP_ID)
        // The ad service stand-in has no start-up interstitial to show.
        administrator.interstitialShowed = true
        // Acts on a DESTINATION extra on a cold start. A running activity gets later intents
        // through onNewIntent.
        openDestination(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openDestination(intent)
    }

    override fun onDestroy() {
        player.onDestroy()
        player.exoPlayer.release()
        // Clears the shared player only if it is still this activity's, so a player that another
        // MainActivity instance registered stays in place.
        if (AppAdministrator.getInstance().streamPlayer == player) AppAdministrator.getInstance().streamPlayer = null
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_settings) {
            AnalyticsManager.getInstance().sendEvent(AnalyticsEventConst.SETTINGS_BUTTON_SELECT)
            startActivity(Intent(this, SettingsActivity::class.java))
        } else {
            // Any other item id is taken as a navigation destination id, so menu item ids must
            // match destination ids in the graph. NavController throws IllegalArgumentException
            // for an unknown id.
            selectMenuItem(item.itemId)
        }
        return true
    }

    fun getPlayer(): StreamPlayer = player

    /**
     * The player exists before any screen, so the listener gets it at once.
     */
    fun setFragmentListener(listener: MainActivityInterface) {
        listener.playerBinded(player)
    }

    fun selectMenuItem(item: Int) {
        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // The back stack is first popped to the radio screen. That entry is popped too only when
        // the target is the radio screen, so picking radio twice leaves one radio entry. Picking
        // another screen puts it on top of radio, and Back returns there.
        navHost.navController.navigate(item, null, NavOptions.Builder().setPopUpTo(R.id.navigation_radio, item == R.id.navigation_radio).build())
    }

    /**
     * Opens MainActivity on the given menu destination, e.g. from the player notification.
     */
    fun pendingIntentWithDestination(destination: Int): PendingIntent {
        // SINGLE_TOP makes a MainActivity already on top receive the intent in onNewIntent instead
        // of starting a new instance.
        val intent = Intent(this, MainActivity::class.java).putExtra(DESTINATION, destination)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Using the destination as the request code keeps one PendingIntent per destination. With
        // one shared code, FLAG_UPDATE_CURRENT would overwrite the other's extra. FLAG_IMMUTABLE
        // supplies the mutability flag that Android 12 requires.
        return PendingIntent.getActivity(this, destination, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun openDestination(intent: Intent?) {
        // 0 stands for no destination, since resource ids are never 0.
        val destination = intent?.getIntExtra(DESTINATION, 0) ?: 0
        if (destination != 0) selectMenuItem(destination)
    }

    fun showProgressBar() {
        findViewById<View>(R.id.main_progressBar).visibility = View.VISIBLE
    }

    fun hideProgressBar() {
        findViewById<View>(R.id.main_progressBar).visibility = View.GONE
    }

    fun showCustomToastAtTop(message: String) {
        val toast = Toast.makeText(this, message, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.TOP, 0, 0)
        toast.show()
    }

    fun showCustomToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    fun showAdInfoBanner(message: String) {
        val banner = findViewById<TextView>(R.id.main_adInfoBanner)
        banner.text = message
        banner.visibility = View.VISIBLE
    }

    fun hideAdInfoBanner() {
        findViewById<View>(R.id.main_adInfoBanner).visibility = View.GONE
    }

    override fun mainModelReady() {
        // Published on the administrator, where StationsFragment reads mainModel to build its
        // cards.
        AppAdministrator.getInstance().mainModel = mainModelManager.model
    }

    override fun mainModelFailed() {
        showCustomToast(getString(R.string.main_model_failed))
    }

    override fun newEvent(item: StreamPlayerItem, event: StreamEventType) {
        AnalyticsManager.getInstance().sendPlayerEvent(event, item)
    }

    companion object {
        const val STATION_GROUP_ID = 3
        const val DESTINATION = "destination"
    }
}
