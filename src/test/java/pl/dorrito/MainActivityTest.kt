/*
 * Checks that MainActivity opens on the radio screen and that a station served by TestServer shows
 * up in its stations list.
 */
package pl.dorrito

import androidx.recyclerview.widget.RecyclerView
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() {
        TestServer.start()
    }

    @Test
    fun opensOnTheRadioScreenWithTheServedStations() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.stations_list)
        waitUntil { texts(list).contains("Radio Modrzew") }
    }
}
