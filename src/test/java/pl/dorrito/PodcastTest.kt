/*
 * Walks the podcast flow on a 360 by 640 dp screen: the show list, then the episode list with the
 * big player, then playback, seeking, the notification and going back. Each test builds one
 * activity in setUp and destroys it in tearDown, and the Picasso content provider is registered
 * before setup. step waits with a longer limit and a 10 ms clock step, while list waits for a row
 * text. play taps a view, and a listener pauses ExoPlayer the moment the app starts it while
 * buffering. That keeps the position where the test expects it instead of letting it run through
 * the whole file.
 */
package pl.dorrito

import android.app.NotificationManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import com.squareup.picasso.PicassoProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pl.seldarel.shared.player.PlayerState

/** Podcasts: show list -> group screen -> big player, on the start command's screen size. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class PodcastTest {

    /**
     * One controller per test instance: setUp runs setup on it and tearDown destroys it.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var activity: MainActivity
    /**
     * Read through the activity on every use.
     */
    private val player get() = activity.getPlayer()

    @Before
    fun setUp() {
        TestServer.start()
        // Robolectric does not create content providers by itself, so Picasso's provider is
        // registered before the activity loads images.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "pl.dorrito.com.squareup.picasso")
        activity = controller.setup().get()
    }

    @After
    fun tearDown() {
        controller.destroy()
    }

    /** waitUntil with Robolectric's Android clock running (ExoPlayer's and Picasso's threads wait on it). */
    private fun step(condition: () -> Boolean) = waitUntil(30000, 10, condition)

    /**
     * Taps [view] to play; Robolectric's AudioTrack plays all it gets at once: ExoPlayer is paused
     * in the same call in which the app starts it.
     */
    private fun play(episodeId: Long, view: View = activity.findViewById(R.id.playerBig_player_play)) {
        // Set only by the listener, after it has paused ExoPlayer.
        var started = false
        val pauser = object : Player.Listener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Only the start the app makes while buffering is paused, not later resumes.
                if (playWhenReady && player.state.value == PlayerState.BUFFERING) {
                    player.exoPlayer.pause()
                    started = true
                }
            }
        }
        player.exoPlayer.addListener(pauser)
        view.performClick()
        // Done once the listener has fired and the player reports PLAYING for the wanted episode,
        // even though ExoPlayer was paused.
        step { started && player.item?.itemId == "$episodeId" && player.state.value == PlayerState.PLAYING }
        // Removed so that later taps, such as resuming, are not paused again.
        player.exoPlayer.removeListener(pauser)
    }

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun list(id: Int, text: String): RecyclerView {
        waitUntil { activity.findViewById<RecyclerView>(id)?.let { texts(it).contains(text) } == true }
        return activity.findViewById(id)
    }

    /** Menu -> podcasts -> first show; returns its episode list. */
    private fun openShow(): RecyclerView {
        activity.selectMenuItem(R.id.navigation_podcasts)
        // The first show in the list is the one every test uses. Its episode list is ready once an
        // episode title shows.
        list(R.id.podcastListView, "Poranek pod Modrzewiem").getChildAt(0).performClick()
        return list(R.id.podcast_group_list, "Kawa, korki i gitary")
    }

    /** A +10 s / -10 s button, or the test's own seek; back to PLAYING after it. */
    private fun seek(button: Int, to: Long = -1) {
        // A negative to taps the button; otherwise ExoPlayer seeks straight to that many
        // milliseconds. Either way the wait needs PLAYING again, because a seek can make the
        // player buffer.
        if (to < 0) click(button) else player.exoPlayer.seekTo(to)
        step { player.state.value == PlayerState.PLAYING }
    }

    @Test
    fun showListToPlayingEpisode() {
        // Durations show as m:ss, so 45 s reads 0:45.
        assertTrue(texts(openShow()).containsAll(listOf("Jak zaczyna się dobry dzień", "0:45", "Kawa, korki i gitary", "0:30")))
        assertEquals("Poranek pod Modrzewiem", text(R.id.playerBig_streamTitle))
        assertEquals("Jak zaczyna się dobry dzień", text(R.id.playerBig_title))
        // the served 64 px cover, not the 48 px placeholder
        waitUntil { (activity.findViewById<ImageView>(R.id.playerBig_coverImageView).drawable as? BitmapDrawable)?.bitmap?.width == 64 }

        play(1001)
        // The episode's ad tag is expected to carry its id as vid=1001.
        assertTrue(player.item!!.gamTag!!.contains("vid=1001&"))
        step { text(R.id.playerBig_topProgress) == "0:00 / 0:45" }
        // +10 s from the start, so the top progress reads 0:10 of 0:45.
        seek(R.id.playerBig_player_next_button)
        step { text(R.id.playerBig_topProgress) == "0:10 / 0:45" }

        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Waits for a notification titled Podcast, with the episode name as text and the artwork
        // set, which can take several notify calls.
        step {
            shadowOf(manager).allNotifications.any { n ->
                listOf("android.title", "android.text").map { n.extras.getCharSequence(it).toString() }
                    .containsAll(listOf("Podcast", "Jak zaczyna się dobry dzień")) && n.getLargeIcon() != null
            }
        }

        // Tapping play while playing stops at once, so no wait is needed.
        click(R.id.playerBig_player_play)
        assertEquals(PlayerState.STOPPED, player.state.value)
        click(R.id.podcast_group_popBackButton)
        list(R.id.podcastListView, "Poranek pod Modrzewiem")
    }

    @Test
    fun leftScreensAreLetGo() {
        openShow()
        val episodes = activity.findViewById<RecyclerView>(R.id.podcast_group_list)
        val episodesAdapter = episodes.adapter
        play(1001)
        // Leaving while playback runs must still let the screen go.
        click(R.id.podcast_group_popBackButton) // leaving while it plays
        val shows = list(R.id.podcastListView, "Poranek pod Modrzewiem")
        val showsAdapter = shows.adapter
        // No observer is left on the player state once the screen is gone.
        assertFalse(player.state.hasObservers())
        // The progress timer's thread may end only after the screen is gone, so this waits instead
        // of asserting once.
        step { Thread.getAllStackTraces().keys.none { it.name == "default" } } // the progress timer

        activity.selectMenuItem(R.id.navigation_radio)
        openShow() // new screens load shows and episodes; the left ones get none of it
        // Unchanged adapters on the old views show that data loaded for the new screens never
        // reaches the left ones.
        assertSame(showsAdapter, shows.adapter)
        assertSame(episodesAdapter, episodes.adapter)
    }

    @Test
    fun anEndedEpisodeGoesOnToTheNextOneButNotPastTheLast() {
        // Row 1 is episode 1002. When it ends the player goes on to 1003, and when that last one
        // ends the player stays on it, stopped.
        openShow().getChildAt(1).performClick()
        step { player.item?.itemId == "1003" && player.state.value == PlayerState.STOPPED && player.exoPlayer.playbackState == Player.STATE_ENDED }
        assertEquals("Goście z Kapeli Spod Młyna", text(R.id.playerBig_title))
        // Another second of looper time must not start anything past the last episode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(PlayerState.STOPPED, player.state.value)
    }

    @Test
    fun seekButtonsClampAtTheStartAndTheEnd() {
        openShow()
        play(1001)
        // At 4 s, -10 s clamps to 0, and +10 s then gives 10 s.
        seek(0, 4000)
        seek(R.id.playerBig_player_prev_button)
        assertEquals(0L, player.exoPlayer.currentPosition)
        seek(R.id.playerBig_player_next_button)
        assertEquals(10000L, player.exoPlayer.currentPosition)
        // At 40 s of a 45 s episode, +10 s leaves the position at 40 s, and -10 s then gives 30 s.
        seek(0, 40000)
        click(R.id.playerBig_player_next_button)
        assertEquals(40000L, player.exoPlayer.currentPosition)
        seek(R.id.playerBig_player_prev_button)
        assertEquals(30000L, player.exoPlayer.currentPosition)
    }

    @Test
    fun theOffsetIsKeptForTheSameEpisodeAndResetForAnother() {
        openShow()
        play(1001)
        seek(R.id.playerBig_player_next_button)
        seek(R.id.playerBig_player_next_button)
        // Two +10 s seeks reach 20 s, and then playback is stopped and the screen left.
        click(R.id.playerBig_player_play)
        click(R.id.podcast_group_popBackButton)
        val episodes = openShow()
        // The same episode played again resumes at 20000 ms.
        play(1001)
        assertEquals(20000L, player.exoPlayer.currentPosition)

        val first = player.item!!
        play(1002, episodes.getChildAt(1))
        assertEquals(0L, player.exoPlayer.currentPosition)
        // Another episode starts from 0, while the first item still holds an offset of 20 seconds.
        assertEquals(20, first.offset)
    }
}
