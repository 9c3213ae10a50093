/*
 * Tests the top list screen in MainActivity: swipe voting through the list's ItemTouchHelper
 * callback, the first 20 ranked rows, and a swipe hint that shows only once. openToplist switches
 * the navigation and waits until more than one row is laid out before the list is read. Row
 * animations end only when a test idles the main looper's paused clock by hand.
 */
package pl.dorrito

import android.os.Looper
import androidx.core.view.children
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ToplistTest {

    @Before
    fun setUp() {
        TestServer.start()
    }

    private fun openToplist(activity: MainActivity): RecyclerView {
        activity.selectMenuItem(R.id.navigation_toplist)
        // The list is null until the screen is shown and has at most one child until rows are
        // bound, so both count as not ready.
        waitUntil { (activity.findViewById<RecyclerView>(R.id.topListView)?.childCount ?: 0) > 1 }
        return activity.findViewById(R.id.topListView)
    }

    @Test
    fun swipingARowVotesOnceAndTheRowComesBack() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            val activity = controller.get()
            val list = openToplist(activity)
            // Item decoration 0 is the ItemTouchHelper the screen attached. Its callback is
            // private, so reflection fetches it to call onSwiped without a simulated touch.
            val helper = list.getItemDecorationAt(0) as ItemTouchHelper
            val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback")
                .apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
            val row = list.findViewHolderForAdapterPosition(0)!!

            // The row is put where a real swipe would leave it, so the last check shows the screen
            // brings it back.
            row.itemView.translationX = 720f // where a finished swipe leaves the row
            callback.onSwiped(row, ItemTouchHelper.RIGHT)
            assertEquals(activity.getString(R.string.vote_thank_for_vote), ShadowToast.getTextOfLatestToast())
            // A second swipe of the same row, in either direction, gets the already-voted toast
            // instead of a vote.
            callback.onSwiped(row, ItemTouchHelper.LEFT)
            assertEquals(activity.getString(R.string.vote_already_voted), ShadowToast.getTextOfLatestToast())

            // One second on the paused clock lets the return animation finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
            assertEquals(0f, list.findViewHolderForAdapterPosition(0)!!.itemView.translationX)
        } finally {
            controller.destroy()
        }
    }

    @Test
    fun showsTheFirst20RankedFrom1AndTheHintOnlyOnce() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            val activity = controller.get()
            val hint = activity.getString(R.string.vote_info)
            val slid = mutableSetOf<Int>() // positions of rows drawn off their place
            // Runs before every draw and records the adapter positions of rows drawn off their
            // place. This catches the hint's slide while it happens, which checks made afterwards
            // cannot see.
            activity.window.decorView.viewTreeObserver.addOnPreDrawListener {
                activity.findViewById<RecyclerView>(R.id.topListView)?.let { rows ->
                    rows.children.filter { it.translationX != 0f }.forEach { slid += rows.getChildAdapterPosition(it) }
                }
                true
            }
            val list = openToplist(activity)
            waitUntil { ShadowToast.showedToast(hint) }
            // Three seconds let the hint's slide play out and end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            assertEquals(setOf(0), slid) // the hint slides the first row
            assertEquals(listOf("1", "Nie mów nic"), texts(list).take(2))
            assertEquals(20, list.adapter!!.itemCount)
            // Scrolling to the last position binds it, so rank "20" shows up.
            list.scrollToPosition(19)
            waitUntil { texts(list).contains("20") }

            activity.selectMenuItem(R.id.navigation_radio)
            // Leaving the screen takes the list out of the hierarchy. On return the hint must not
            // show again, so only one toast was ever shown.
            waitUntil { activity.findViewById<RecyclerView>(R.id.topListView) == null }
            openToplist(activity)
            assertEquals(1, ShadowToast.shownToastCount())
        } finally {
            controller.destroy()
        }
    }
}
