/*
 * Shows one card per station of the loaded model and, below the cards, the songs played in the
 * current hour on one station. Cards are bound through StationsAdapter.preparePlayerView from the
 * player's state and a current song per station, fetched for every station whenever the list is
 * built. Cards are bound again on each player state change, on cast restore and as they attach
 * while scrolling. The played list follows currentStation and is reloaded when a state change
 * makes that station differ from the one last requested.
 */
package pl.dorrito.ui.stations

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import pl.dorrito.R
import pl.dorrito.ui.MainMenuFragment
import pl.seldarel.shared.extensions.toDateString
import pl.seldarel.shared.helpers.AppAdministrator
import pl.seldarel.shared.helpers.AppAdministratorListener
import pl.seldarel.shared.helpers.analitics.AnalyticsEventConst
import pl.seldarel.shared.helpers.analitics.AnalyticsManager
import pl.seldarel.shared.models.ScreenName
import pl.seldarel.shared.models.Song
import pl.seldarel.shared.models.Station
import pl.seldarel.shared.network.EskaApiClient
import pl.seldarel.shared.player.PlayerContent
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The radio screen: a card per station of the group, and the songs played lately on the playing
 * (else the default, else the first) station.
 */
class StationsFragment : MainMenuFragment(), AppAdministratorListener {

    private var stationsAdapter: StationsAdapter? = null
    /**
     * Maps a station id to its last fetched current song. A station with no answer yet is bound
     * with null.
     */
    private val songs = mutableMapOf<Int, Song>()
    /**
     * The station the played list was last requested for. It decides whether a player state change
     * needs a reload, and it lets late answers for another station be dropped.
     */
    private var playedStationId: Int? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        myView = inflater.inflate(R.layout.fragment_stations, container, false)
        AnalyticsManager.getInstance().sendEvent(AnalyticsEventConst.SCREEN_RADIO)
        checkPlayer()
        player?.contentPendingIntent = radioPendingItem()
        // Observing with viewLifecycleOwner stops delivery once the view is destroyed, so myView
        // is not touched after that.
        player?.state?.observe(viewLifecycleOwner) {
            refreshCards()
            if (currentStation()?.id != playedStationId) loadPlayed()
        }
        // Paired with removeListener in onDestroyView, so administrator callbacks stop with the
        // view.
        AppAdministrator.getInstance().addListener(this)
        showStations()
        return myView
    }

    override fun onResume() {
        super.onResume()
        AnalyticsManager.getInstance().sendScreen(ScreenName.RADIO)
    }

    override fun onDestroyView() {
        AppAdministrator.getInstance().removeListener(this)
        super.onDestroyView()
    }

    override fun needRefreshStationList() {
        showStations()
    }

    override fun castRestored() {
        refreshCards()
    }

    private fun showStations() {
        // Without a model nothing is shown. needRefreshStationList calls this again later.
        val stations = AppAdministrator.getInstance().mainModel?.stations ?: return
        stationsAdapter = StationsAdapter(stations, this)
        val list = myView.findViewById<RecyclerView>(R.id.stations_list)
        list.adapter = stationsAdapter
        // Cleared first because showStations runs again on needRefreshStationList. Without this,
        // listeners would pile up and bind each card several times.
        list.clearOnChildAttachStateChangeListeners()
        list.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) = refreshCard(view)

            override fun onChildViewDetachedFromWindow(view: View) {}
        })
        // Sends one request per station, and each answer rebinds the visible cards.
        stations.forEach { fetchCurrentSong(it) }
        loadPlayed()
    }

    /**
     * Binds the cards on screen again with the player's state and the stations' current songs.
     */
    private fun refreshCards() {
        val list = myView.findViewById<RecyclerView>(R.id.stations_list)
        (0 until list.childCount).forEach { refreshCard(list.getChildAt(it)) }
    }

    private fun refreshCard(card: View) {
        val adapter = stationsAdapter ?: return
        // The card's tag is read as an index into adapter.stations. A card without an Int tag, or
        // with an index past the list, is skipped.
        val station = adapter.stations.getOrNull(card.tag as? Int ?: return) ?: return
        adapter.preparePlayerView(card, station, songs[station.id])
    }

    private fun fetchCurrentSong(station: Station) {
        EskaApiClient.INSTANCE.getCurrentSong(station.id).enqueue(object : Callback<Song> {
            override fun onResponse(call: Call<Song>, response: Response<Song>) {
                response.body()?.let { songs[station.id] = it }
                // The answer can come after the view is gone. Then only the rebinding is skipped,
                // and the song is still kept.
                if (view != null) refreshCards()
            }

            // A failed request keeps whatever song was stored before for that station.
            override fun onFailure(call: Call<Song>, t: Throwable) {}
        })
    }

    private fun currentStation(): Station? {
        val model = AppAdministrator.getInstance().mainModel ?: return null
        val item = player?.item
        // A playing stream wins if its id is in the model. For example, a stream item with id 7
        // that is not among the stations falls through to the saved station, then to the first
        // one.
        if (item?.content == PlayerContent.STREAM) model.stationWithId(item.itemId.toInt())?.let { return it }
        val saved = AppAdministrator.getInstance().savedStationManager.getSavedStation()
        return saved?.let { model.stationWithId(it.id) } ?: model.stations.firstOrNull()
    }

    private fun loadPlayed() {
        val station = currentStation() ?: return
        // Set before the request so that an answer for an earlier station is recognised as late.
        playedStationId = station.id
        val now = Calendar.getInstance()
        // The date and the hour both come from the same Calendar reading, so they refer to one
        // moment on the local clock.
        val date = (now.timeInMillis / 1000).toDateString()
        EskaApiClient.INSTANCE.getWasPlayed(station.id, now.get(Calendar.HOUR_OF_DAY), date).enqueue(object : Callback<List<Song>> {
            override fun onResponse(call: Call<List<Song>>, response: Response<List<Song>>) {
                // an answer for a station no longer shown comes too late
                if (station.id != playedStationId) return
                val list = view?.findViewById<RecyclerView>(R.id.played_list) ?: return
                val header = getString(R.string.played_header) + " – " + station.name
                // The header string goes first, then the songs, in one list of Any. An empty or
                // failed body leaves only the header.
                list.adapter = PlayedAdapter(list.context, listOf<Any>(header) + (response.body() ?: listOf()))
            }

            override fun onFailure(call: Call<List<Song>>, t: Throwable) {}
        })
    }
}
