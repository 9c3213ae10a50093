/*
 * Shows a list of news items: creating the view starts one network request for news, and when a
 * response with a body arrives, its items are stored and handed to a NewsAdapter on the
 * RecyclerView. Tapping an item sends an analytics event and opens that item's note_link. The
 * progress indicator is shown before the request and hidden on failure, on response and when the
 * view is destroyed.
 */
package pl.dorrito.ui.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import pl.seldarel.shared.adapters.NewsAdapter
import pl.seldarel.shared.helpers.analitics.AnalyticsEventConst
import pl.seldarel.shared.helpers.analitics.AnalyticsManager
import pl.seldarel.shared.models.News
import pl.seldarel.shared.models.NewsResponse
import pl.seldarel.shared.models.ScreenName
import pl.seldarel.shared.network.EskaApiClient
import pl.dorrito.R
import pl.dorrito.ui.MainMenuFragment

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NewsFragment : MainMenuFragment() {

    private var listView: RecyclerView? = null
    private var viewAdapter: RecyclerView.Adapter<*>? = null
    /**
     * Starts empty and is replaced only by a response with a body; prepareView reads it, so it
     * must be assigned first.
     */
    private var dataSource: List<News> = listOf()

    // ------------------------------------------------------------------------ onCreateView

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        myView = inflater.inflate(R.layout.fragment_news, container, false)
        AnalyticsManager.getInstance().sendEvent(AnalyticsEventConst.SCREEN_NEWS)

        // The request starts on every view creation, so returning to this screen from the back
        // stack fetches the news again.
        downloadNews()

        return myView
    }

    override fun onResume() {
        super.onResume()
        AnalyticsManager.getInstance().sendScreen(ScreenName.NEWS)
    }

    override fun onDestroyView() {
        // Hides the indicator when the view goes away while the request is still pending.
        hideProgressBar()
        super.onDestroyView()
    }


    private fun downloadNews() {
        showProgressBar()

        // The argument 5000 is passed to getNews as given; enqueue runs the call asynchronously
        // and answers through this callback.
        EskaApiClient.INSTANCE.getNews(5000).enqueue(object : Callback<NewsResponse> {
            override fun onFailure(call: Call<NewsResponse>, t: Throwable) {
                hideProgressBar()
            }

            override fun onResponse(call: Call<NewsResponse>, response: Response<NewsResponse>) {
                hideProgressBar()
                val result = response.body()
                // A null body, such as on an error status, builds no adapter and leaves the list
                // blank.
                if (result != null) {
                    dataSource = result.objects.items
                    prepareView()
                }
            }
        })
    }



    private fun prepareView() {
        val list = myView.findViewById<RecyclerView>(R.id.newsListView)
        viewAdapter = NewsAdapter(myView.context, dataSource).apply {
            setOnItemClick { item ->
                AnalyticsManager.getInstance().sendEvent(AnalyticsEventConst.NEWS_SELECT_ITEM, null, item.id)
                openUrl(item.note_link)
            }
        }
        list.adapter = viewAdapter
        listView = list
    }
}
