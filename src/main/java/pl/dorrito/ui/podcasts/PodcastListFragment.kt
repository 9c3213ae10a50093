/*
 * Shows the list of podcast shows. Creating the view registers this fragment with the shared
 * PodcastProvider and asks it to fetch shows for TimeApp.DorriTo. The provider answers through
 * showListReady, which hides the progress indicator, stores the list and builds a
 * PodcastListAdapter for the RecyclerView. Tapping a show navigates to the podcast group screen
 * with its showId. The fragment registers before the fetch, and onDestroyView removes it and hides
 * the indicator.
 */
package pl.dorrito.ui.podcasts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView

import pl.seldarel.shared.adapters.PodcastListAdapter
import pl.seldarel.shared.helpers.PodcastProvider
import pl.seldarel.shared.helpers.PodcastProviderListener
import pl.seldarel.shared.helpers.TimeApp
import pl.seldarel.shared.helpers.analitics.AnalyticsEventConst
import pl.seldarel.shared.helpers.analitics.AnalyticsManager
import pl.seldarel.shared.models.ScreenName
import pl.seldarel.shared.models.spreaker.Show
import pl.dorrito.R
import pl.dorrito.ui.MainMenuFragment

class PodcastListFragment : MainMenuFragment(), PodcastProviderListener {

    private var listView: RecyclerView? = null
    private var viewAdapter: RecyclerView.Adapter<*>? = null
    /**
     * A shared instance from getInstance that outlives this fragment, so the registration must be
     * undone in onDestroyView.
     */
    private val provider = PodcastProvider.getInstance()
    private var dataSource: List<Show> = emptyList()

    // ------------------------------------------------------------------------ onCreateView

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        myView = inflater.inflate(R.layout.fragment_podcasts_list, container, false)
        AnalyticsManager.getInstance().sendEvent(AnalyticsEventConst.SCREEN_PODCASTS_LIST)

        // Registering before the fetch means a result delivered at once still reaches
        // showListReady.
        provider.addListener(this)
        downloadPodcasts()

        return myView
    }

    override fun onResume() {
        super.onResume()
        AnalyticsManager.getInstance().sendScreen(ScreenName.PODCASTS_LIST)
    }

    override fun onDestroyView() {
        hideProgressBar()
        // Without this, the shared provider keeps a reference to this fragment after its view is
        // gone and can still call it.
        provider.removeListener(this)
        super.onDestroyView()
    }


    private fun downloadPodcasts() {
        showProgressBar()
        provider.fetchShows(TimeApp.DorriTo)
    }

    private fun prepareView() {
        val list = myView.findViewById<RecyclerView>(R.id.podcastListView)
        viewAdapter = PodcastListAdapter(myView.context, dataSource).apply {
            setOnItemClick { item ->
                val bundle = Bundle()
                // The show id goes into the navigation arguments under the key showId.
                bundle.putLong("showId", item.showId)
                // Uses the controller found from the list view; the action leads from the podcasts
                // screen to the group screen.
                list.findNavController().navigate(R.id.action_navigation_podcasts_to_navigation_podcasts_group, bundle)
            }
        }
        list.adapter = viewAdapter
        listView = list
    }

    /**
     * Each call replaces the data and builds a new adapter, so a repeated delivery redraws the
     * whole list instead of merging it.
     */
    override fun showListReady(list: List<Show>) {
        hideProgressBar()
        dataSource = list
        prepareView()
    }
}
