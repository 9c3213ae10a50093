/*
 * Tests station playback and the shared code behind it: a card's play button through ad wait,
 * buffering and playing to stop and the notification; the main model manager's retry schedule; the
 * ad capping rules; and StreamPlayer's switch between streams. Robolectric's main looper runs on a
 * paused clock, so time moves only when a test idles the looper or waitUntil steps the clock. The
 * frame delay set in setUp stops frames from moving it too. The API server answers network calls,
 * and the system property apiserver.errors makes it fail the paths it names.
 */
package pl.dorrito

import android.app.Notification
import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import pl.seldarel.shared.helpers.AppAdministrator
import pl.seldarel.shared.helpers.MainModelManager
import pl.seldarel.shared.helpers.MainModelManagerListener
import pl.seldarel.shared.helpers.MediaSessionProvider
import pl.seldarel.shared.models.Station
import pl.seldarel.shared.network.EskaApiClient
import pl.seldarel.shared.player.NotificationHelper
import pl.seldarel.shared.player.PlayerEventListener
import pl.seldarel.shared.player.PlayerState
import pl.seldarel.shared.player.StreamEventType
import pl.seldarel.shared.player.StreamPlayer
import pl.seldarel.shared.player.StreamPlayerItem
import pl.seldarel.shared.player.StreamPlayerItemFactory
import pl.seldarel.shared.player.ads.AdCappingManager

@RunWith(RobolectricTestRunner::class)
class StationsTest {

    @Before
    fun setUp() {
        TestServer.start()
        // Frames would move the paused clock, and ExoPlayer with it: under Robolectric's audio
        // track the served stream ends 30 ms after PLAYING. Here only the test moves the clock.
        ShadowChoreographer.setFrameDelay(Duration.ZERO)
    }

    @Test
    fun playsTheSecondStationFromItsCardAndStopsItThere() {
        // The finally block destroys the activity so its player and notification do not reach
        // later tests.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            val activity = controller.get()
            val player = activity.getPlayer()
            val list = activity.findViewById<RecyclerView>(R.id.stations_list)
            // Position 1 is bound only after the stations load and a layout pass runs; waitUntil
            // pumps the looper until its holder exists.
            waitUntil { list.findViewHolderForAdapterPosition(1) != null }
            val card = list.findViewHolderForAdapterPosition(1)!!.itemView
            val play = card.findViewById<View>(R.id.playerBig_playButton)
            // Index 1 of mainModel.stations is expected to be the station on card 1, which the
            // stream URL and notification checks rely on.
            val station = AppAdministrator.getInstance().mainModel!!.stations[1]

            play.performClick()
            // The click does not start the stream at once. The player first waits for the ad
            // decision, and the activity shows the ad banner meanwhile.
            assertEquals(PlayerState.WAITING_FOR_ADS_END, player.state.value)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.main_adInfoBanner).visibility)
            shadowOf(getMainLooper()).idle() // the ad stand-in reports: no ad
            // Once the looper runs the no-ad answer, the player buffers the station's own stream,
            // and the card shows its loader.
            assertEquals(PlayerState.BUFFERING, player.state.value)
            assertEquals(View.VISIBLE, card.findViewById<View>(R.id.playerBig_streamLoader).visibility)
            assertEquals(station.streamUrl, player.exoPlayer.currentMediaItem?.localConfiguration?.uri.toString())
            // ExoPlayer's thread runs on the paused clock: 5 ms steps
            waitUntil(clockStepMs = 5) { player.state.value == PlayerState.PLAYING }

            play.performClick()
            // A second click on the same button stops playback synchronously.
            assertEquals(PlayerState.STOPPED, player.state.value)
            val notification = { shadowOf(NotificationHelper.getNotificationManager()).getNotification(NotificationHelper.NOTIFICATION_ID) }
            // The notification is still posted after the stop but no longer ongoing, so the user
            // can dismiss it.
            assertEquals(0, notification().flags and Notification.FLAG_ONGOING_EVENT)
            // Asks the API for the station's current song directly; the notification text must
            // match it, and a null body or description gives an empty string.
            val song = EskaApiClient.INSTANCE.getCurrentSong(station.id).execute().body()?.shortDescription ?: ""
            // notification is a lambda, so each waitUntil round reads the latest notification
            // posted under that id instead of a snapshot.
            waitUntil { notification().extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == song }
            assertEquals(station.name, notification().extras.getCharSequence(Notification.EXTRA_TITLE))
            val header = activity.getString(R.string.played_header) + " – " + station.name
            // The played list header joins played_header and the station name with an en dash.
            // texts flattens every TextView under the list.
            waitUntil { texts(activity.findViewById(R.id.played_list)).contains(header) }
        } finally {
            controller.destroy()
        }
    }

    @Test
    fun mainModelIsAskedFourTimesTwoSecondsApartThenFails() {
        val looper = shadowOf(getMainLooper())
        // Counters bumped by the listener callbacks, which run on the main looper during the waits
        // and idles below.
        var failed = 0
        var ready = 0
        val manager = MainModelManager()
        manager.listener = object : MainModelManagerListener {
            override fun mainModelReady() { ready++ }
            override fun mainModelFailed() { failed++ }
        }
        // a load that needed a retry leaves the next one all its tries
        System.setProperty("apiserver.errors", "/api/groups/3")
        // The property is cleared once the first failure has scheduled its retry, so that retry,
        // run below, is answered and ready reaches 1.
        try {
            manager.fetchMainModel(3)
            // Matches only when the next main-looper task is exactly 2000 ms after now, the retry
            // delay.
            waitUntil { looper.nextScheduledTaskTime.toMillis() == SystemClock.uptimeMillis() + 2000 }
        } finally {
            System.clearProperty("apiserver.errors")
        }
        looper.idleFor(Duration.ofMillis(2000))
        waitUntil { ready == 1 }
        // Group 999 never loads here, so every try fails.
        manager.fetchMainModel(999)
        // Each round waits for a task exactly 2000 ms ahead and checks that nothing has failed 1
        // ms before it runs. Only after the fourth round has mainModelFailed fired, once in all.
        repeat(4) {
            // each failed answer schedules the next try 2 s on
            waitUntil { looper.nextScheduledTaskTime.toMillis() == SystemClock.uptimeMillis() + 2000 }
            looper.idleFor(Duration.ofMillis(1999))
            assertEquals(0, failed)
            looper.idleFor(Duration.ofMillis(1))
        }
        assertEquals(1, failed)
    }

    @Test
    fun adCappingRules() {
        val capping = AdCappingManager()
        assertTrue(capping.playAd("a"))
        assertFalse(capping.playAd("a")) // once per start of listening
        // A key that never played successfully may play again after adStopped.
        capping.adStopped()
        assertTrue(capping.playAd("a"))
        // newPlayerContent also lets an ad play again.
        capping.newPlayerContent()
        assertTrue(capping.playAd("a"))
        // A successful play caps that key: after the stop, "a" is refused while "b" still plays.
        capping.adPlayedSuccessfully("a")
        capping.adStopped()
        assertFalse(capping.playAd("a")) // capped for this key only
        assertTrue(capping.playAd("b"))
        capping.adStopped()
        // setCappingNow caps every key, including one that never played.
        capping.setCappingNow()
        assertFalse(capping.playAd("b"))
        // Idling the looper moves the paused clock; after CAPPING_PERIOD both caps have lapsed.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(AdCappingManager.CAPPING_PERIOD))
        assertTrue(capping.playAd("a"))
        assertTrue(capping.playAd("b"))
    }

    @Test
    fun switchingStationsStopsTheOldOne() {
        val context = RuntimeEnvironment.getApplication()
        // A bare StreamPlayer, with no activity, using the shared media session.
        val player = StreamPlayer(context, MediaSessionProvider.getInstance().getSession(context))
        val events = mutableListOf<String>()
        player.eventListener = object : PlayerEventListener {
            override fun newEvent(item: StreamPlayerItem, event: StreamEventType) { events.add("${item.itemId} $event") }
        }
        // Each call makes a fresh item for the id, pointing at audio on the local server.
        fun item(id: Int) = StreamPlayerItemFactory().getItem(Station(id, streamUrl = "http://localhost:8090/audio/station-$id.wav"))
        try {
            player.playNewStream(item(3990))
            player.playNewStream(item(3991))
            // Starting the second stream reports STOP for the first between the two NEW_PROGRAM
            // events, in that order.
            assertEquals(listOf("3990 NEW_PROGRAM", "3990 STOP", "3991 NEW_PROGRAM"), events)
            assertEquals(item(3991).sourceURL, player.exoPlayer.currentMediaItem?.localConfiguration?.uri.toString())
        } finally {
            // onDestroy and then release of the ExoPlayer, so its playback thread does not outlive
            // the test.
            player.onDestroy()
            player.exoPlayer.release()
        }
    }
}
