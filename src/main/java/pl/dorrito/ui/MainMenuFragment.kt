/*
 * A base class for the menu-screen fragments that passes their UI requests to the hosting
 * MainActivity: the progress bar, toasts, ad banners, menu selection and pending intents. It also
 * holds a StreamPlayer, which arrives in one of two ways: checkPlayer pulls it from the activity,
 * or the activity pushes it through playerBinded. myApplication is set in onCreate, so it can't be
 * read before then. Most helpers first check that activity is non-null, so a call made after the
 * fragment detaches does nothing.
 */
package pl.dorrito.ui

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import pl.seldarel.shared.activities.MainActivityInterface
import pl.seldarel.shared.helpers.MyApplication
import pl.seldarel.shared.player.PlayerContent
import pl.seldarel.shared.player.StreamPlayer
import pl.dorrito.MainActivity
import pl.dorrito.R

abstract class MainMenuFragment : Fragment(), MainActivityInterface {

    /**
     * Each subclass must assign this in onCreateView before any code reads views from it.
     */
    lateinit var myView: View
    internal var player: StreamPlayer? = null
    internal lateinit var myApplication: MyApplication
    internal var backFromBackground : Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws ClassCastException unless the application class is MyApplication.
        myApplication = requireActivity().applicationContext as MyApplication
    }

    /**
     * Asks the activity only when no player is held yet, so a player already delivered through
     * playerBinded is kept.
     */
    internal fun checkPlayer() {
        if (player == null) {
            player = (activity as MainActivity).getPlayer()
        }
    }

    /**
     * Any exception from parsing the URL or starting the activity, such as no installed app
     * handling ACTION_VIEW, is caught and shown as a toast instead of crashing.
     */
    internal fun openUrl(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        } catch (error: Exception) {
            showCustomToast("Błąd")
        }
    }

    internal fun showProgressBar() {
        // Network callbacks can arrive after the fragment has detached; in that case activity is
        // null and the call is skipped.
        if (activity != null) {
            (activity as MainActivity).showProgressBar()
        }
    }

    internal fun hideProgressBar() {
        if (activity != null) {
            (activity as MainActivity).hideProgressBar()
        }
    }

    internal fun showCustomToastAtTop(message: String) {
        if (activity != null) {
            (activity as MainActivity).showCustomToastAtTop(message)
        }
    }

    internal fun showCustomToast(message: String) {
        if (activity != null) {
            (activity as MainActivity).showCustomToast(message)
        }
    }

    internal fun showAdInfoBanner() {
        if (activity != null) {
            var message = "Za chwilę posłuchasz wybranej stacji"
            // The podcast wording is used only when the current item's content is PODCAST; a null
            // player or item keeps the station wording.
            if (player?.item?.content === PlayerContent.PODCAST) {
                message = "Za chwilę posłuchasz wybranego podcastu"
            }
            (activity as MainActivity).showAdInfoBanner(message)
        }
    }

    internal fun hideAdInfoBanner() {
        if (activity != null) {
            (activity as MainActivity).hideAdInfoBanner()
        }
    }

    /**
     * Unlike the helpers above, this does no null check, so it needs an attached activity.
     */
    internal fun selectMenuItem(item: Int) {
        (activity as MainActivity).selectMenuItem(item)
    }

    internal fun radioPendingItem(): PendingIntent {
        // The activity builds the PendingIntent for the radio navigation destination;
        // podcastPendingItem does the same for podcasts.
        return (activity as MainActivity).pendingIntentWithDestination(R.id.navigation_radio)
    }

    internal fun podcastPendingItem(): PendingIntent {
        return (activity as MainActivity).pendingIntentWithDestination(R.id.navigation_podcasts)
    }

    /**
     * Replaces whatever player was held before.
     */
    override fun playerBinded(player: StreamPlayer) {
        this.player = player
    }

}
