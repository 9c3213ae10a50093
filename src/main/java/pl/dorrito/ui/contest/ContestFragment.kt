/*
 * Shows a list of contests loaded from the API. onCreateView inflates the layout, logs a screen
 * event and starts an asynchronous download, with the progress bar visible while the request is
 * pending. On a response with a body, the body's items replace dataSource, and prepareView
 * attaches a ContestAdapter whose click handlers log analytics and open links through openUrl. The
 * event in onCreateView fires once per view creation, while the screen view in onResume fires each
 * time the fragment resumes.
 */
package pl.dorrito.ui.contest

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import pl.seldarel.shared.adapters.ContestAdapter
import pl.seldarel.shared.helpers.analitics.AnalyticsEventConst
import pl.seldarel.shared.helpers.analitics.AnalyticsManager
import pl.seldarel.shared.models.Contest
import pl.seldarel.shared.models.ContestResponse
import pl.seldarel.shared.models.ScreenName
import pl.seldarel.shared.network.EskaApiClient
import pl.dorrito.R
import pl.dorrito.ui.MainMenuFragment
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ContestFragment : MainMenuFragment() {

    private var listView: RecyclerView? = null
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private var dataSource: MutableList<Contest> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View
    {
        myView = inflater.inflate(R.layout.fragment_contest, container, false)
        AnalyticsManager.getInstance().sendEvent(AnalyticsEventConst.SCREEN_CONTEST)

        downloadContest()

        return myView

    }

    override fun onResume() {
        super.onResume()
        AnalyticsManager.getInstance().sendScreen(ScreenName.CONTEST)
    }

    override fun onDestroyView() {
        // Hides the progress bar in case the view is destroyed while the request is still running,
        // so it is not left on screen.
        hideProgressBar()
        super.onDestroyView()
    }

    private fun downloadContest() {

        showProgressBar()
        val call = EskaApiClient.INSTANCE.getContest(3000)
        call.enqueue(object : Callback<ContestResponse> {
            override fun onFailure(call: Call<ContestResponse>, t: Throwable) {
                // On failure, only the spinner is cleared; the list stays empty and no message is
                // shown.
                hideProgressBar()
            }

            override fun onResponse(call: Call<ContestResponse>, response: Response<ContestResponse>) {
                hideProgressBar()
                // Retrofit returns a null body for unsuccessful HTTP responses, so an error status
                // also leaves the list unset and silent.
                if (response.body() != null) {
                    dataSource = response.body()!!.objects.items
                    // Runs on the callback, after dataSource has been replaced, so the adapter
                    // gets the downloaded list and not the empty initial one.
                    prepareView()
                }
            }
        })

    }

    private fun prepareView() {
        // The local shadows the field, which is updated at the end.
        val listView = myView.findViewById<RecyclerView>(R.id.contestListView)
        // The adapter receives the list reference itself, not a copy made here.
        viewAdapter = ContestAdapter(myView.context, dataSource)
        (viewAdapter as ContestAdapter).onItemClick = {
            AnalyticsManager.getInstance().sendEvent(AnalyticsEventConst.CONTEST_SELECT_ITEM, null, it.id)
            openUrl(it.note_link)
        }

        (viewAdapter as ContestAdapter).onTermsClick = {
            AnalyticsManager.getInstance().sendEvent(AnalyticsEventConst.CONTEST_TERM_ITEM, null, it.id)
            val link = it.rules
            if (link != null) {
                // rules may be null; then tapping the terms only logs the analytics event and
                // opens nothing.
                openUrl(link)
            }
        }
        listView.adapter = viewAdapter
        this.listView = listView
    }

}
