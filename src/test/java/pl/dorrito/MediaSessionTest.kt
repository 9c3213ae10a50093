/*
 * Drives StreamPlayer through MainActivity's media session, media button broadcasts, a buffering
 * timer and a cast device. withPlayer builds the activity, records every event the player reports
 * and runs the test body. It always destroys the activity, so the returned list includes the
 * events sent during teardown. bridge rewires the session token and the session's own controller
 * so that commands sent through MediaControllerCompat reach the framework session's callback stub.
 * Notification checks read the manager that NotificationHelper stored.
 */
package pl.dorrito

import android.content.Intent
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Looper
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent
import com.google.android.exoplayer2.PlaybackException
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import pl.seldarel.shared.helpers.AppAdministrator
import pl.seldarel.shared.helpers.MediaSessionProvider
import pl.seldarel.shared.helpers.PodcastProvider
import pl.seldarel.shared.player.*
import pl.seldarel.shared.player.StreamEventType.*

@RunWith(RobolectricTestRunner::class)
class MediaSessionTest {

    // A station whose stream is served by the local server on port 8090.
    private val station = StreamPlayerItem(PlayerContent.STREAM, "3990", null, null, "Radio Modrzew", null, null,
        "http://localhost:8090/audio/station-3990.wav", null, null)

    @Before
    fun setUp() {
        TestServer.start()
        // Only the test moves the paused clock: frames would move it, and ExoPlayer with it.
        ShadowChoreographer.setFrameDelay(Duration.ZERO)
    }

    /**
     * Robolectric's session service drops what controllers send: route the session's token and its
     * own controller to the session's callback stub, as the system's service does.
     */
    private fun bridge(session: MediaSessionCompat) {
        // The compat session wraps a framework MediaSession, and its mCbStub field is the stub
        // that receives controller commands.
        val fwk = session.mediaSession as MediaSession
        val stub = field(MediaSession::class.java, "mCbStub").get(fwk)
        val old = fwk.sessionToken.binder
        // Each ISessionController call is routed one of three ways. sendMediaButton becomes an
        // ACTION_MEDIA_BUTTON intent for onMediaButtonFromController and returns true. A call with
        // arguments whose stub method is on plus the call's capitalised name, such as play to
        // onPlay, gets the first argument, then 0, 0, then the rest. Anything else goes to the
        // original binder.
        val binder = Proxy.newProxyInstance(stub.javaClass.classLoader, arrayOf(ISessionController::class.java)) { _, m, a ->
            val on = stub.javaClass.methods.firstOrNull { it.name == "on" + m.name.replaceFirstChar(Char::uppercase) }
            when {
                m.name == "sendMediaButton" -> true.also {
                    stub.javaClass.methods.first { it.name == "onMediaButtonFromController" }
                        .invoke(stub, a[0], 0, 0, Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, a[1] as KeyEvent))
                }
                on != null && a != null -> on.invoke(stub, a[0], 0, 0, *a.drop(1).toTypedArray())
                else -> m.invoke(old, *(a ?: arrayOf()))
            }
        }
        // Both the token's binder and the controller's binder are swapped, so controllers built
        // from the token and the session's own controller all go through the proxy.
        field(MediaSession.Token::class.java, "mBinder").set(fwk.sessionToken, binder)
        field(MediaController::class.java, "mSessionBinder").set(session.controller.mediaController, binder)
    }

    // Opens a private declared field for reading and writing through reflection.
    private fun field(c: Class<*>, name: String) = c.getDeclaredField(name).apply { isAccessible = true }

    private fun withPlayer(test: (MainActivity, StreamPlayer, MutableList<StreamEventType>) -> Unit): List<StreamEventType> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Filled from before the body runs until after destroy, so CLOSE from teardown is
        // included.
        val events = mutableListOf<StreamEventType>()
        try {
            val player = controller.get().getPlayer()
            player.eventListener = object : PlayerEventListener {
                override fun newEvent(item: StreamPlayerItem, event: StreamEventType) { events.add(event) }
            }
            test(controller.get(), player, events)
        } finally {
            controller.destroy()
        }
        return events
    }

    private fun notifications() = shadowOf(NotificationHelper.getNotificationManager())

    // The first action of the player notification, or null when none is posted.
    private fun notificationAction() = notifications().getNotification(NotificationHelper.NOTIFICATION_ID)?.actions?.get(0)

    @Test
    fun playsByIdAndTakesMediaButtonsThroughTheSession() {
        val events = withPlayer { activity, player, events ->
            waitUntil { AppAdministrator.getInstance().mainModel != null }
            val session = MediaSessionProvider.getInstance().getSession(activity)
            bridge(session)
            val media = MediaControllerCompat(activity, session.sessionToken)
            // The wait below accepts only 3991 buffering, so none of the first three ids may leave
            // a different item playing.
            media.transportControls.playFromMediaId("3999", null) // no such station
            media.transportControls.playFromMediaId("radio", null)
            media.transportControls.playFromMediaId("e/radio", null)
            media.transportControls.playFromMediaId("3991", null)
            waitUntil { player.item?.itemId == "3991" && player.state.value == PlayerState.BUFFERING }
            // The media item's URI shows that the stream URL was taken from the station with that
            // id.
            assertEquals("http://localhost:8090/audio/station-3991.wav", player.exoPlayer.currentMediaItem!!.localConfiguration!!.uri.toString())

            // Cleared so only the events caused by the pause and by the notification's play are
            // checked.
            events.clear()
            // The pause goes as a broadcast straight to the player's receiver instead of through
            // the session.
            activity.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setClass(activity, StreamPlayer.LaunchPlayerBroadcastReceiver::class.java)
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)))
            waitUntil { player.state.value == PlayerState.STOPPED }
            // Once stopped, the notification offers play. Sending its intent restarts buffering,
            // giving STOP then NEW_PROGRAM.
            assertEquals("Graj", notificationAction()!!.title)
            notificationAction()!!.actionIntent.send()
            waitUntil { player.state.value == PlayerState.BUFFERING }
            assertEquals(listOf(STOP, NEW_PROGRAM), events)

            // Episodes are fetched before the e/ id is used, and the wait makes sure 1001 is
            // known.
            PodcastProvider.getInstance().fetchEpisodes(101)
            waitUntil { PodcastProvider.getInstance().getEpisodeWithId(1001) != null }
            media.transportControls.playFromMediaId("e/1001", null)
            waitUntil { player.item?.itemId == "1001" }
        }
        // Destroying the activity ends the events with CLOSE and leaves no notification posted.
        assertEquals(CLOSE, events.last())
        assertEquals(0, notifications().size())
    }

    @Test
    fun bufferingTimeoutForceStopsWithoutStopAnalytics() {
        withPlayer { _, player, events ->
            player.playNewStream(station, false)
            // Cleared so the check covers only what the timeout causes.
            events.clear()
            // A separate timer on the same player fires after 10 ms, while it buffers, and the
            // player has to stop without sending STOP.
            BufferTimer(player, 10).startBuffering()
            waitUntil { player.state.value == PlayerState.STOPPED }
            assertEquals(listOf<StreamEventType>(), events)
        }
    }

    @Test
    fun aStreamThatAlwaysFailsIsRetriedOnceThenStops() {
        withPlayer { _, player, events ->
            player.playNewStream(station.copy(sourceURL = "http://localhost:8090/missing.wav"), false)
            // ExoPlayer's thread runs on the paused clock, and it retries a failing load seconds apart
            waitUntil(20000, 20) { events.size >= 3 || (events.size == 2 && player.state.value == PlayerState.STOPPED) }
            // A missing file gives two NEW_PROGRAM events, a start and one retry, and then
            // STOPPED. A third event ends the wait early and fails here.
            assertEquals(listOf(NEW_PROGRAM, NEW_PROGRAM), events)
            assertEquals(PlayerState.STOPPED, player.state.value)
        }
    }

    @Test
    fun remoteSeekMovesTheCastDevice() {
        withPlayer { activity, player, _ ->
            val cast = activity.castManager!!
            val episode = StreamPlayerItem(PlayerContent.PODCAST, "1003", "101", 60, "Odcinek", null, null,
                "http://localhost:8090/audio/episode-1003.wav", null, null)
            // Set before playNewStream so the episode is loaded on the cast device instead of
            // ExoPlayer.
            player.playbackLocation = PlaybackLocation.REMOTE
            player.playNewStream(episode, false)
            assertEquals(episode.sourceURL, cast.loadedUrl)
            // The cast state is set by hand; 15 s of looper time then moves the cast position to
            // 15 s.
            player.setNewCastState(PlayerState.PLAYING)
            shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS)
            // Forward adds 10 s, taking 15 s to 25 s, and two backwards bring it to 5 s.
            player.forward()
            assertEquals(25000L, cast.getPosition())
            player.backward()
            player.backward()
            assertEquals(5000L, cast.getPosition())
            // Stop pauses the cast device without moving it, and play resumes at 5 s.
            player.stop()
            assertEquals(false, cast.isPlaying)
            player.play()
            assertEquals(5000L to true, cast.getPosition() to cast.isPlaying)
        }
    }
}
