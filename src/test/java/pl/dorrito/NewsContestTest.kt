/*
 * Checks the news, don't-miss-it and contest screens against TestServer's data. Each screen must
 * list the served items, and taps must open their links through an ACTION_VIEW intent. onScreen
 * opens MainActivity on one menu destination and always destroys it afterwards. listWith waits
 * until a known row text appears, and opened reads the next started activity and checks its
 * action. The last test sets apiserver.errors to the paths that should answer with an error
 * status, and checks how each screen handles that.
 */
package pl.dorrito

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.dorrito.ui.dont_miss_it.DontMissItAdapter

@RunWith(RobolectricTestRunner::class)
class NewsContestTest {

    @Before
    fun setUp() {
        TestServer.start()
    }

    /** Opens MainActivity on the menu [destination] and runs [check] on it. */
    private fun onScreen(destination: Int, check: (MainActivity) -> Unit) {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            controller.get().selectMenuItem(destination)
            check(controller.get())
        } finally {
            controller.destroy()
        }
    }

    /** Waits for [text] in the list [listId] and returns the list. */
    private fun listWith(activity: MainActivity, listId: Int, text: String): RecyclerView {
        // The list view may not exist yet right after the destination is selected, so a missing
        // view counts as not ready.
        waitUntil { activity.findViewById<View>(listId)?.let { texts(it).contains(text) } == true }
        return activity.findViewById(listId)
    }

    private fun tap(list: RecyclerView, position: Int, viewId: Int? = null) {
        // The position has to be laid out: findViewHolderForAdapterPosition gives null otherwise,
        // and the !! throws.
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        (if (viewId == null) row else row.findViewById<View>(viewId)).performClick()
    }

    /**
     * Gives null when nothing was started. Each call takes the next started intent off the queue,
     * so a later call sees only intents started after it.
     */
    private fun opened(activity: MainActivity): String? =
        shadowOf(activity).nextStartedActivity?.also { assertEquals(Intent.ACTION_VIEW, it.action) }?.dataString

    @Test
    fun newsListsServedItemsAndTapOpensTheLink() = onScreen(R.id.navigation_news) { activity ->
        val list = listWith(activity, R.id.newsListView, "Festiwal nad Wartówką ogłosił pierwszych wykonawców")
        // Text index 1 is expected to be the first item's date, right after its title.
        assertEquals("10.12.2026", texts(list)[1])
        // Waits until the image loader has set the first row's picture before tapping.
        waitUntil { list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.news_item_image).drawable != null }
        tap(list, 0)
        assertEquals("https://news.example/festiwal-nad-wartowka", opened(activity))
    }

    @Test
    fun dontMissItListsServedNewsAndTapOpensTheLink() = onScreen(R.id.navigation_dont_miss_it) { activity ->
        val list = listWith(activity, R.id.dmi_list, "Nie przegap: wywiad z Tomaszem Wierzbą")
        // On success the list gets this adapter and the web view stays hidden, unlike the error
        // case below.
        assertTrue(list.adapter is DontMissItAdapter)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.dmi_webView).visibility)
        // The second row, position 1, is the one whose link is checked.
        tap(list, 1)
        assertEquals("https://news.example/wywiad-tomasz-wierzba", opened(activity))
    }

    @Test
    fun contestTapOpensTheLinkAndItsRulesTheRulesLink() = onScreen(R.id.navigation_contest) { activity ->
        val list = listWith(activity, R.id.contestListView, "Wygraj bilety na Festiwal nad Wartówką")
        tap(list, 0)
        assertEquals("https://contests.example/bilety-festiwal", opened(activity))
        // The rules view in the same row opens a different link from the row itself.
        tap(list, 0, R.id.contest_item_rules)
        assertEquals("https://contests.example/bilety-festiwal/regulamin", opened(activity))
    }

    /**
     * The second contest has no rules link, so tapping its rules view starts nothing.
     */
    @Test
    fun contestWithoutRulesOpensNothingOnItsRules() = onScreen(R.id.navigation_contest) { activity ->
        tap(listWith(activity, R.id.contestListView, "Zaśpiewaj z Szarymi Jaskółkami"), 1, R.id.contest_item_rules)
        assertNull(opened(activity))
    }

    @Test
    fun anErrorStatusHidesTheProgressBarLeavesTheListEmptyAndDontMissItShowsTheWebPage() {
        // The property is cleared in finally so that other tests get normal answers.
        System.setProperty("apiserver.errors", "/api/news/5000,/api/news/3000,/api/contests/3000")
        try {
            for ((destination, listId) in listOf(R.id.navigation_news to R.id.newsListView,
                    R.id.navigation_contest to R.id.contestListView, R.id.navigation_dont_miss_it to R.id.dmi_list)) {
                onScreen(destination) { activity ->
                    // onCreateView shows the bar during the first idle: GONE means the answer was handled
                    waitUntil { activity.findViewById<View>(listId) != null && activity.findViewById<View>(R.id.main_progressBar).visibility == View.GONE }
                    // A failed answer leaves the adapter unset instead of setting an empty list.
                    assertNull(activity.findViewById<RecyclerView>(listId).adapter)
                    if (destination == R.id.navigation_dont_miss_it) {
                        val webView = activity.findViewById<WebView>(R.id.dmi_webView)
                        assertEquals(View.VISIBLE, webView.visibility)
                        // Only don't-miss-it falls back to loading a page in its web view.
                        assertEquals("https://www.station.example/rozrywka/", shadowOf(webView).lastLoadedUrl)
                    }
                }
            }
        } finally {
            System.clearProperty("apiserver.errors")
        }
    }
}
