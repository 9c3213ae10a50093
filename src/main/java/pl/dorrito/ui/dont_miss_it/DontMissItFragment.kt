/*
 * Shows the news list from the API and falls back to a web page. As in the contest screen,
 * onCreateView logs an event and starts an asynchronous download behind the progress bar. A
 * response with a body fills dataSource; prepareView then shows the RecyclerView, hides the
 * WebView and attaches a DontMissItAdapter, whose item clicks log analytics and open each item's
 * link. A response without a body loads a fixed page into the WebView instead. A failed call only
 * hides the progress bar, so neither the list nor the web page appears.
 */
package pl.dorrito.ui.dont_miss_it

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.recyclerview.widget.RecyclerView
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

class DontMissItFragment : MainMenuFragment() {

    private var listView: RecyclerView? = null
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private var dataSource: MutableList<News> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View
    {
        myView = inflater.inflate(R.layout.fragment_dont_miss_it, container, false)
        AnalyticsManager.getInstance().sendEvent(AnalyticsEventConst.SCREEN_DMI)

        downloadNews()

        return myView

    }

    override fun onResume() {
        super.onResume()
        AnalyticsManager.getInstance().sendScreen(ScreenName.DONT_MISS_IT)
    }

    override fun onDestroyView() {
        // Clears the spinner if the view goes away while the download is still pending.
        hideProgressBar()
        super.onDestroyView()
    }

    private fun showWebView() {
        val webView = myView.findViewById<WebView>(R.id.dmi_webView)
        // JavaScript is enabled for the page. Setting a plain WebViewClient keeps link navigation
        // inside this WebView instead of handing it to an external browser.
        webView.getSettings().setJavaScriptEnabled(true)
        webView.setWebViewClient(WebViewClient())
        webView.loadUrl("https://www.station.example/rozrywka/")
    }

    private fun downloadNews() {

        showProgressBar()
        val call = EskaApiClient.INSTANCE.getNews(3000)
        call.enqueue(object : Callback<NewsResponse> {
            override fun onFailure(call: Call<NewsResponse>, t: Throwable) {
                hideProgressBar()
            }

            override fun onResponse(call: Call<NewsResponse>, response: Response<NewsResponse>) {
                hideProgressBar()
                // A null body covers error HTTP statuses as well as an empty success response;
                // both lead to the web page.
                if (response.body() != null) {
                    dataSource = response.body()!!.objects.items
                    prepareView()
                } else {
                    // no news list: fall back to the web page
                    showWebView()
                }
            }
        })

    }

    private fun prepareView() {
        // Swapping visibility makes the list replace the web view; the layout holds both in the
        // same screen.
        myView.findViewById<RecyclerView>(R.id.dmi_list).visibility = View.VISIBLE
        myView.findViewById<WebView>(R.id.dmi_webView).visibility = View.GONE
        val listView = myView.findViewById<RecyclerView>(R.id.dmi_list)
        // The adapter receives the downloaded list reference and this fragment; the click callback
        // is set right after construction.
        viewAdapter = DontMissItAdapter(myView.context, dataSource, this)
        (viewAdapter as DontMissItAdapter).onItemClick = {
            AnalyticsManager.getInstance().sendEvent(AnalyticsEventConst.NEWS_SELECT_ITEM, null, it.id)
            openUrl(it.note_link)
        }
        // The adapter is attached only after onItemClick is set, so every row click reaches the
        // handler.
        listView.adapter = viewAdapter
        this.listView = listView
    }

}
