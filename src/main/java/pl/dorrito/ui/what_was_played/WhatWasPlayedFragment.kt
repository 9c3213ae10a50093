/*
 * Shows the songs played in a chosen hour of a chosen day. Two picker dialogs set selectedHour and
 * selectedDate, and each choice runs updateView, which rewrites both labels and requests the songs
 * for that hour and date. The response callback stores songsList. The first success then builds
 * the adapter, and later ones refill and notify it. Both paths pass through prepareDataSource,
 * which also makes the list visible again. The adapter is bound to dataSource itself, so refilling
 * that list in place is what changes the display.
 */
package pl.dorrito.ui.what_was_played

import android.app.AlertDialog
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.gemius.sdk.audience.BaseEvent

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import pl.seldarel.shared.extensions.runOnUiThread
import pl.seldarel.shared.helpers.analitics.AnalyticsEventConst
import pl.seldarel.shared.helpers.analitics.AnalyticsManager
import pl.seldarel.shared.models.ScreenName
import pl.seldarel.shared.models.Song
import pl.seldarel.shared.network.EskaApiClient
import pl.dorrito.R
import pl.dorrito.ui.MainMenuFragment

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WhatWasPlayedFragment : MainMenuFragment() {

    private var viewAdapter: RecyclerView.Adapter<*>? = null

    internal var listView: RecyclerView? = null
    internal lateinit var songsList: List<Song>

    /**
     * Handed to the adapter by reference, so it is cleared and refilled rather than reassigned. A
     * new list would leave the adapter showing the old one.
     */
    private val dataSource: MutableList<Any> = ArrayList()

    /**
     * Starts at the current hour of today, so the first request made by prepareView asks for the
     * hour in progress.
     */
    private var selectedHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    private var selectedDate = Date()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        myView = inflater.inflate(R.layout.fragment_what_was_played, container, false)
        AnalyticsManager.getInstance().sendEvent(AnalyticsEventConst.SCREEN_WWP)
        prepareView()
        return myView
    }

    override fun onResume() {
        super.onResume()
        AnalyticsManager.getInstance().sendScreen(ScreenName.WHAT_WAS_PLAYED)
    }

    override fun onDestroyView() {
        // Hides the progress bar in case a request is still pending when the view goes away.
        hideProgressBar()
        // The next view gets its own adapter from the next response.
        listView = null
        super.onDestroyView()
    }

    fun getSongs(hour: Int, date: String) {
        AnalyticsManager.getInstance().sendEvent(AnalyticsEventConst.WWP_SEARCH)
        showProgressBar()

        // Hidden while loading. prepareDataSource shows it again once a response is used, and
        // onFailure when none is.
        myView.findViewById<RecyclerView>(R.id.wwp_song_list).visibility = View.INVISIBLE

        // The hour arrives as a picker index from 0 to 23, and the date as yyyy-MM-dd from
        // updateView.
        EskaApiClient.INSTANCE.getWasPlayed(3990, hour, date).enqueue(object : Callback<List<Song>> {

            override fun onResponse(call: Call<List<Song>>, response: Response<List<Song>>) {
                // A null body and any code other than 200 both count as failure, for example a 204
                // with no body. They are routed to onFailure so every failed load restores the
                // list the same way.
                if (response.body() != null && response.code() == 200)
                    runOnUiThread {
                        // songsList is lateinit and is first written here, so prepareAdapter and
                        // updateAdapter must only run after a successful response.
                        songsList = response.body()!!
                        hideProgressBar()
                        // A null listView means the view has no adapter yet. The first successful
                        // response builds it, and later ones refill it and notify it.
                        if (listView == null) {
                            prepareAdapter()
                        } else {
                            updateAdapter()
                        }
                    }
                else
                    onFailure(call, Throwable("HTTP ${response.code()}"))
            }

            // The list hidden for the load comes back with the results it held before.
            override fun onFailure(call: Call<List<Song>>, t: Throwable) {
                hideProgressBar()
                myView.findViewById<RecyclerView>(R.id.wwp_song_list).visibility = View.VISIBLE
            }
        })
    }

    private fun prepareDataSource() {
        this.dataSource.clear()
        this.dataSource.addAll(songsList)

        myView.findViewById<RecyclerView>(R.id.wwp_song_list).visibility = View.VISIBLE
    }

    private fun updateView() {
        // The hour label has no leading zero, so 9 shows as "9:00".
        myView.findViewById<TextView>(R.id.wwp_hour_label).text = "$selectedHour:00"

        // Locale.US keeps the digits ASCII whatever the device locale. The dotted pattern is for
        // display, and the dashed one below is the form sent in the request.
        val sdf = SimpleDateFormat("dd.MM.yyyy", Locale.US)
        myView.findViewById<TextView>(R.id.wwp_date_label).text = sdf.format(selectedDate)

        val sdfDate = SimpleDateFormat("yyyy-MM-dd", Locale.US)

        getSongs(selectedHour, sdfDate.format(selectedDate))
    }

    private fun prepareView() {

        // These two calls only attach click listeners, and the dialogs open on tap. updateView
        // then loads the starting hour at once.
        showHourPickerDialog()
        showDatePickerDialog()
        updateView()
    }

    private fun showDatePickerDialog() {
        val selectDateButton = myView.findViewById<TextView>(R.id.wwp_select_date_button)
        selectDateButton.setOnClickListener {
            val builder = AlertDialog.Builder(context)

            builder.setTitle(getString(R.string.select_day_dialog))
            val dialogOptions = arrayOf("Dziś", "Wczoraj", "Przedwczoraj")
            builder.setItems(dialogOptions) { dialog, which ->
                val calendar = Calendar.getInstance()
                // The index of the tapped option is the number of days subtracted, so the three
                // options go 0, 1 and 2 days back from now.
                calendar.add(Calendar.DATE, -which)
                selectedDate = calendar.time
                updateView()
            }

            val dialog = builder.create()
            dialog.show()
        }
    }

    /**
     * For today this is the current hour plus one, so the hour in progress is included. At 14:20
     * it returns 15, which offers 0:00 to 14:00. Any other day offers all 24 hours.
     */
    private fun getMaxHour(): Int {
        return if (DateUtils.isToday(selectedDate.time)) {
            (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1)
        } else
            24
    }

    private fun showHourPickerDialog() {
        val selectHourButton = myView.findViewById<TextView>(R.id.wwp_select_hour_button)
        selectHourButton.setOnClickListener {
            val builder = AlertDialog.Builder(context)

            builder.setTitle(getString(R.string.select_hour_dialog))

            val range = getMaxHour()

            // Filled with 0 up to range minus 1, so the tapped index is the hour itself and is
            // stored directly.
            val dialogOptions = IntArray(range)
            for (i in dialogOptions.indices)
                dialogOptions[i] = i

            builder.setItems(dialogOptions.map { "$it:00" }.toTypedArray()) { dialog, which ->
                selectedHour = which
                updateView()
            }

            val dialog = builder.create()
            dialog.show()
        }
    }

    internal fun prepareAdapter() {
        prepareDataSource()
        val recyclerView =
            myView.findViewById<RecyclerView>(R.id.wwp_song_list)

        val viewAdapter = WhatWasPlayedAdapter(
            myView.context,
            dataSource,
            this
        )
        recyclerView.adapter = viewAdapter
        this.viewAdapter = viewAdapter
        // Setting listView marks the adapter as built, which sends later responses to
        // updateAdapter.
        this.listView = recyclerView
    }

    internal fun updateAdapter() {
        prepareDataSource()
        listView!!.adapter?.notifyDataSetChanged()
        // New results start at the top of the list.
        listView!!.smoothScrollToPosition(0)

        // Sent only for non-empty results and only on refills, not on the first load. The label
        // joins the date and hour labels with an underscore, as in "dd.MM.yyyy_9:00".
        if (songsList.isNotEmpty())
            AnalyticsManager.getInstance().sendScreen(
                ScreenName.WHAT_WAS_PLAYED,
                "${myView.findViewById<TextView>(R.id.wwp_date_label).text}_${myView.findViewById<TextView>(
                    R.id.wwp_hour_label
                ).text}",
                BaseEvent.EventType.PARTIAL_PAGEVIEW
            )
    }
}
