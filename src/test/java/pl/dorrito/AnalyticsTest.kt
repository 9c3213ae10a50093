/*
 * Checks the analytics hits the app records in HitLog.hits: a station's program and play hits,
 * screen hits that are not repeated, and player events dropped when repeated. Hits are cleared
 * before each test, and each read copies the matching hits out while holding the list's lock.
 */
package pl.dorrito

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.gemius.sdk.HitLog
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pl.seldarel.shared.helpers.analitics.AnalyticsManager
import pl.seldarel.shared.player.PlayerContent
import pl.seldarel.shared.player.StreamEventType
import pl.seldarel.shared.player.StreamPlayerItem

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    @Before
    fun setUp() {
        TestServer.start()
        HitLog.hits.clear()
    }

    private fun hits(kind: String, id: String) = synchronized(HitLog.hits) { HitLog.hits.filter { it.kind == kind && it.id == id } }

    /**
     * Returns audience hits only, in recorded order; a hit without a screen param maps to null.
     */
    private fun screens() = synchronized(HitLog.hits) { HitLog.hits.filter { it.kind == "audience" }.map { it.params["screen"] } }

    @Test
    fun playingAStationSendsTheGemiusProgramAndItsPlay() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            val list = controller.get().findViewById<RecyclerView>(R.id.stations_list)
            waitUntil { texts(list).contains("Radio Modrzew") }
            val card = (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains("Radio Modrzew") }
            card.findViewById<View>(R.id.playerBig_playButton).performClick()
            // the player's own thread waits on the looper clock, so it has to move
            waitUntil(clockStepMs = 50) { hits("programEvent", "radio_modrzew").any { it.event == "PLAY" } }
            // All hits for the station, in order: the test needs exactly one program hit with no
            // event, followed by one PLAY.
            val station = synchronized(HitLog.hits) { HitLog.hits.filter { it.id == "radio_modrzew" } }
            assertEquals(listOf("program" to null, "programEvent" to "PLAY"), station.map { it.kind to it.event })
            // The stream item has a null length, and the program hit is expected to carry -1 as
            // its duration.
            assertEquals("-1", station[0].params["duration"])
        } finally {
            controller.destroy()
        }
    }

    @Test
    fun aScreenEqualToTheLastOneIsNotResent() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            val activity = controller.get()
            activity.selectMenuItem(R.id.navigation_news)
            waitUntil { screens().contains("ekrannews") }
            // Pausing and resuming between screens must not resend the current screen. The last
            // three hits alternate news, radio, news, and news appears only twice.
            controller.pause().resume()
            activity.selectMenuItem(R.id.navigation_radio)
            waitUntil { screens().last() == "ekranradio" }
            activity.selectMenuItem(R.id.navigation_news)
            waitUntil { screens().last() == "ekrannews" }
            assertEquals(listOf("ekrannews", "ekranradio", "ekrannews"), screens().takeLast(3))
            assertEquals(2, screens().count { it == "ekrannews" })
        } finally {
            controller.destroy()
        }
    }

    @Test
    fun aRepeatedStreamEventIsDropped() {
        // Sent straight to AnalyticsManager with no activity. Hits are looked up under dup_test,
        // the id the test expects from this title.
        val item = StreamPlayerItem(PlayerContent.STREAM, "1", null, null, "Dup Test", null, null, "http://localhost/x", null, null)
        for (event in listOf(StreamEventType.PLAY, StreamEventType.PLAY, StreamEventType.STOP, StreamEventType.STOP, StreamEventType.PLAY)) {
            AnalyticsManager.getInstance().sendPlayerEvent(event, item)
        }
        // Only an event equal to the previous one is dropped: PLAY, PLAY, STOP, STOP, PLAY gives
        // PLAY, STOP, PLAY.
        assertEquals(listOf("PLAY", "STOP", "PLAY"), hits("programEvent", "dup_test").map { it.event })

        // The two 501 items are equal data objects, and podcast hits are keyed by item id. PLAY
        // for each item gives one hit for 501, and the PLAY for 502 still goes through.
        val podcasts = listOf("501", "501", "502").map { StreamPlayerItem(PlayerContent.PODCAST, it, null, null, "Ep $it", null, null, "http://localhost/$it", null, null) }
        podcasts.forEach { AnalyticsManager.getInstance().sendPlayerEvent(StreamEventType.PLAY, it) }
        assertEquals(listOf(1, 1), listOf("501", "502").map { hits("programEvent", it).size })
    }
}
