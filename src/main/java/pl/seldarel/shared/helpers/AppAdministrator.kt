/*
 * Holds process-wide app state behind one eagerly created instance: the target chosen from the
 * package name, the player, saved stations, deep-link data, the main model and podcast list, plus
 * flags kept in private SharedPreferences. Setting mainModel tells every registered listener to
 * refresh its station list, and castRestored forwards to the same listeners. The target decides
 * which cast id and podcast ad template are returned.
 */
package pl.seldarel.shared.helpers

import android.content.Context
import android.content.SharedPreferences
import pl.seldarel.shared.models.DeepLinkPodcastInfo
import pl.seldarel.shared.models.MainModel
import pl.seldarel.shared.models.PodcastGroup
import pl.seldarel.shared.player.StreamPlayer

class AppAdministrator : AppAdminObservable{

    private val MY_SAVED_PREF = "MY_SAVED_PREF"
    private val FIRST_LAUNCH = "FIRST_LAUNCH"
    private val FIRST_SHOW_TOPLIST_FRAGMENT = "FIRST_SHOW_TOPLIST_RAGMENT"
    private val IS_NOTIFICATION_ON = "IS_NOTIFICATION_ON"

    lateinit var appTarget: TimeApp
    var streamPlayer: StreamPlayer? = null

    lateinit var savedStationManager: SavedStationManager

    var interstitialShowed: Boolean = false

    var handledStationId: Int? = null
    var handledPodcastInfo: DeepLinkPodcastInfo? = null

    var currentRadioPlayedPosition: Int = 0

    /**
     * Every assignment, including null or the same model, calls modelRefreshed, so listeners
     * refresh even when nothing changed.
     */
    var mainModel: MainModel? = null
        set(value) {
            field = value
            modelRefreshed()
        }

    var podcasts: List<PodcastGroup>? = null

    private lateinit var sharedPref: SharedPreferences

    /**
     * Keeps insertion order and allows duplicates; a listener added twice is notified twice, and
     * removeListener removes one occurrence.
     */
    private val listeners = mutableListOf<AppAdministratorListener>()

    companion object {
        private val instance = AppAdministrator()
        fun getInstance(): AppAdministrator {
            return instance
        }
    }

    fun getCastAppId(): String {
        // Exhaustive when over TimeApp with no else branch; a new TimeApp value needs a branch
        // here and in getPodcastAds.
        return when (appTarget) {
            TimeApp.SuperNova -> "CAST_APP_ID_2"
            TimeApp.EskaRock -> "CAST_APP_ID_1"
            TimeApp.DorriTo -> "CAST_APP_ID_3"
            TimeApp.RadioEska -> "CAST_APP_ID_4"
            TimeApp.VibeFm -> "CAST_APP_ID_5"
        }
    }

    private fun getPodcastAds(): String {
        return when (appTarget){
            TimeApp.EskaRock, TimeApp.RadioEska -> "https://pubads.g.doubleclick.net/gampad/ads?iu=/AD_NETWORK_ID/app_station_one/ros/preroll-podcast&description_url=https%3A%2F%2Fwww.station-one.example&tfcd=0&npa=0&ad_type=audio&sz=1x1&gdfp_req=1&unviewed_position_start=1&output=vast&env=vp&impl=s&cmsid=CMS_ID&vid=[SPREAKER_ID]&correlator="
            TimeApp.SuperNova -> "https://pubads.g.doubleclick.net/gampad/ads?iu=/AD_NETWORK_ID/APP_STATION_TWO/ros/preroll-podcast&description_url=https%3A%2F%2Fstation-two.example&tfcd=0&npa=0&ad_type=audio&sz=1x1&gdfp_req=1&unviewed_position_start=1&output=vast&env=vp&impl=s&cmsid=CMS_ID&vid=[SPREAKER_ID]&correlator="
            TimeApp.DorriTo -> "https://pubads.g.doubleclick.net/gampad/ads?iu=/AD_NETWORK_ID/APP_STATION_THREE/ros/preroll-podcast&description_url=https%3A%2F%2Fstation-three.example&tfcd=0&npa=0&ad_type=audio&sz=1x1&gdfp_req=1&unviewed_position_start=1&output=vast&env=vp&impl=s&cmsid=CMS_ID&vid=[SPREAKER_ID]&correlator="
            TimeApp.VibeFm -> "https://pubads.g.doubleclick.net/gampad/ads?iu=/AD_NETWORK_ID/APP_STATION_FOUR/ros/preroll-podcast&description_url=https%3A%2F%2Fstation-four.example&tfcd=0&npa=0&ad_type=audio&sz=1x1&gdfp_req=1&unviewed_position_start=1&output=vast&env=vp&impl=s&cmsid=CMS_ID&vid=[SPREAKER_ID]&correlator="
        }
    }

    /**
     * Must run before isFirstLaunch, the notification calls, getCastAppId or podcastAdWithId.
     * Those read the lateinit sharedPref or appTarget and throw
     * UninitializedPropertyAccessException until this method assigns them.
     */
    fun prepareAdministrator(context: Context){
        savedStationManager = SavedStationManager(context)
        sharedPref = context.getSharedPreferences(MY_SAVED_PREF, Context.MODE_PRIVATE)
        setAppTarget(context)
    }


    private fun setAppTarget(context: Context) {
        // Matches the exact package name; any other package falls back to RadioEska.
        appTarget = when (context.packageName) {
            "pl.radiowawa" -> TimeApp.SuperNova
            "pl.vibefm" -> TimeApp.VibeFm
            "pl.dorrito" -> TimeApp.DorriTo
            "pl.eskarock" -> TimeApp.EskaRock
            else -> TimeApp.RadioEska
        }
    }

    fun podcastAdWithId(episodeId: String): String {
        // Replaces the [SPREAKER_ID] placeholder with the id as given, without URL encoding;
        // episodeId "42" yields a URL containing vid=42&correlator=.
        return getPodcastAds().replace("[SPREAKER_ID]",episodeId)
    }

    /**
     * One-shot flag: the first call on a fresh install returns true and synchronously commits
     * false, so later calls, even after a restart, return false.
     */
    fun isFirstLaunch(): Boolean {
        return if (sharedPref.getBoolean(FIRST_LAUNCH, true)) {
            sharedPref.edit().putBoolean(FIRST_LAUNCH, false).commit()
            true
        } else {
            false
        }
    }

    /**
     * Same one-shot pattern as isFirstLaunch under its own key.
     */
    fun isFirstShowToplistFragment(): Boolean {
        return if(sharedPref.getBoolean(FIRST_SHOW_TOPLIST_FRAGMENT,true)){
            sharedPref.edit().putBoolean(FIRST_SHOW_TOPLIST_FRAGMENT, false).commit()
            true
        } else false
    }

    fun isNotificationOn(): Boolean{
        // Defaults to true until saveNotification stores a value.
        return sharedPref.getBoolean(IS_NOTIFICATION_ON,true)
    }

    fun saveNotification(state: Boolean) {
        sharedPref.edit().putBoolean(IS_NOTIFICATION_ON, state).commit()
    }

    override fun addListener(observer: AppAdministratorListener) {
        listeners.add(observer)
    }

    override fun removeListener(observer: AppAdministratorListener) {
        listeners.remove(observer)
    }

    override fun castRestored() {
        // Changing the listener list from inside a callback during this loop throws
        // ConcurrentModificationException.
        for(listener in listeners){
            listener.castRestored()
        }
    }

    override fun modelRefreshed() {
        // Each listener gets needRefreshStationList in registration order.
        for(listener in listeners){
            listener.needRefreshStationList()
        }
    }
}
