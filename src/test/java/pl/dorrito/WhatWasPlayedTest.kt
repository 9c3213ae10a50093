/*
 * Tests the what-was-played screen against the data the API server serves from stubs/data. served
 * reads the same JSON files to know which songs station 3990 should list for a day and hour.
 * onScreen opens the screen from MainActivity and hands its list to a check, and pick clicks a
 * button, takes the items of the dialog it opens and may choose one. setUp sets the Android clock
 * to the wall clock, since the screen's idea of today depends on it.
 */
package pl.dorrito

import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonElement
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class WhatWasPlayedTest {

    @Before
    fun setUp() {
        TestServer.start()
        // The Android clock (DateUtils.isToday) starts at 1970 in Robolectric; set it to now, as on a device.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
    }

    /** Title and artists of each song served for 3990 [dayOffset] days back at [hour], from stubs/data. */
    private fun served(dayOffset: Int, hour: Int): List<String> {
        // The path is relative to the working directory the tests run in.
        fun read(name: String) = Gson().fromJson(File("stubs/data/$name").readText(), JsonElement::class.java)
        val songs = read("songs.json").asJsonArray.map { it.asJsonObject }
        val played = read("played.json").asJsonObject
        // played.json maps station to day offset to hour to song ids. Each id becomes its song's
        // name, then its artists joined by ", ", the order texts reads a row in; two songs give
        // four strings.
        return played.getAsJsonObject("3990").getAsJsonObject("$dayOffset").getAsJsonArray("$hour").flatMap { id ->
            val song = songs.first { it.get("id").asString == id.asString }
            listOf(song.get("name").asString, song.get("artists").asJsonArray.joinToString(", ") { it.asString })
        }
    }

    /** Opens the screen from the menu; [check] runs on the activity while the screen is shown. */
    private fun onScreen(check: (MainActivity, RecyclerView) -> Unit) {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            val activity = controller.get()
            activity.selectMenuItem(R.id.navigation_what_was_played)
            // A set adapter means the list is ready, though its songs may still be loading.
            waitUntil { activity.findViewById<RecyclerView>(R.id.wwp_song_list)?.adapter != null }
            check(activity, activity.findViewById(R.id.wwp_song_list))
        } finally {
            controller.destroy()
        }
    }

    private fun pick(activity: MainActivity, button: Int, item: Int): List<CharSequence> {
        activity.findViewById<View>(button).performClick()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // The items are copied before any click, since clicking an item closes the dialog.
        val items = dialog.items.toList()
        // A negative item only reads the items and leaves the dialog open.
        if (item >= 0) dialog.clickOnItem(item)
        return items
    }

    @Test
    fun picksYesterdayAndAnHourAndSeesThatHoursSongs() {
        // The hour is read before opening, and the assertion adds the hour read after, so a clock
        // that ticks over still passes.
        val hours = setOf(LocalTime.now().hour) // the hour before and after opening, in case it ticks over
        onScreen { activity, list ->
            val hourLabel = activity.findViewById<TextView>(R.id.wwp_hour_label).text.toString()
            // A label such as "14:00" gives 14.
            val hour = hourLabel.removeSuffix(":00").toInt()
            assertTrue(hourLabel, hour in hours + LocalTime.now().hour)
            waitUntil { texts(list) == served(0, hour) }

            // Item 1 of the date dialog is yesterday, as the label in dd.MM.yyyy confirms.
            pick(activity, R.id.wwp_select_date_button, 1)
            val yesterday = LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
            assertEquals(yesterday, activity.findViewById<TextView>(R.id.wwp_date_label).text.toString())
            waitUntil { list.visibility == View.VISIBLE && texts(list) == served(1, hour) }
            // A past day offers all 24 hours; item 5 shows as "5:00", without a leading zero.
            assertEquals(24, pick(activity, R.id.wwp_select_hour_button, 5).size)
            assertEquals("5:00", activity.findViewById<TextView>(R.id.wwp_hour_label).text.toString())
            waitUntil { list.visibility == View.VISIBLE && texts(list) == served(1, 5) }

            pick(activity, R.id.wwp_select_hour_button, 3)
            // Hour 3 of yesterday has no songs served: the list stays visible but has no rows.
            waitUntil { list.visibility == View.VISIBLE && list.adapter!!.itemCount == 0 && texts(list).isEmpty() }
        }
    }

    @Test
    fun aFailedLoadEndsTheSpinnerAndKeepsTheListShown() {
        onScreen { activity, list ->
            waitUntil { list.visibility == View.VISIBLE }
            val shown = texts(list)
            // Makes the played endpoint fail for 3990 while hour 0 is picked.
            System.setProperty("apiserver.errors", "/api/stations/3990/played")
            try {
                pick(activity, R.id.wwp_select_hour_button, 0)
                // The spinner going away marks the end of the failed load. The list must still be
                // visible and hold the rows it showed before.
                waitUntil { activity.findViewById<View>(R.id.main_progressBar).visibility == View.GONE }
                assertEquals(View.VISIBLE, list.visibility)
                assertEquals(shown, texts(list))
            } finally {
                System.clearProperty("apiserver.errors")
            }
        }
    }

    @Test
    fun todaysHourDialogOffersTheHoursUpToNow() {
        onScreen { activity, _ ->
            val items = pick(activity, R.id.wwp_select_hour_button, -1).map { it.toString() }
            val now = LocalTime.now().hour
            // Both forms pass: the list of today's hours may or may not include the current one.
            assertTrue(items.toString(), items == (0..now).map { "$it:00" } || items == (0 until now).map { "$it:00" })
        }
    }
}
