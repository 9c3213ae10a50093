/*
 * Sends the app's analytics to two back ends: Firebase for screen views and named events, and the
 * Gemius SDK for audience page views and for stream, podcast and ad playback. initialize must run
 * first, since it creates the Firebase instance and the Gemius player; sends made before it reach
 * only null references, so their SDK calls are skipped. Screen calls go through one remembered
 * screen to drop repeats. Radio and podcast calls share a single lastSendedEvent record to
 * suppress duplicates before the data reaches the Gemius Player.
 */
package pl.seldarel.shared.helpers.analitics

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.util.Log

import com.gemius.sdk.Config
import com.gemius.sdk.audience.AudienceConfig
import com.gemius.sdk.audience.AudienceEvent
import com.gemius.sdk.audience.BaseEvent
import com.gemius.sdk.stream.AdData
import com.gemius.sdk.stream.EventAdData
import com.gemius.sdk.stream.EventProgramData
import com.gemius.sdk.stream.Player
import com.gemius.sdk.stream.PlayerData
import com.gemius.sdk.stream.ProgramData
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.logEvent

import java.util.Date

import pl.seldarel.shared.helpers.MyApplication
import pl.seldarel.shared.helpers.PodcastProvider
import pl.seldarel.shared.models.ScreenName
import pl.seldarel.shared.models.spreaker.Show
import pl.seldarel.shared.player.PlayerContent
import pl.seldarel.shared.player.StreamEventType
import pl.seldarel.shared.player.StreamEventType.CLOSE
import pl.seldarel.shared.player.StreamEventType.COMPLETE
import pl.seldarel.shared.player.StreamEventType.NEW_PROGRAM
import pl.seldarel.shared.player.StreamEventType.PAUSE
import pl.seldarel.shared.player.StreamEventType.PLAY
import pl.seldarel.shared.player.StreamEventType.SEEK
import pl.seldarel.shared.player.StreamEventType.STOP
import pl.seldarel.shared.player.StreamPlayerItem

/**
 * Holds mutable deduplication state, so callers share one copy through getInstance.
 */
class AnalyticsManager {

    private var firebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Both switches are constant true, so sends are gated only by the null and empty checks below.
     */
    private val enableFirebase = true
    private val enableGemius = true
    private var appName: String = ""
    /**
     * Null or empty turns off Gemius audience screen events; when null, initialize also skips the
     * audience setup.
     */
    private var gemiusAudienceId: String? = null
    private var gemiusStreamId: String = ""
    /**
     * Last screen name and details accepted by checkScreenIsSended, compared against each new
     * screen call.
     */
    private var savedScreenName: String = ""
    private var savedScreenDetails: String? = null
    private var savedScreenEventType = BaseEvent.EventType.FULL_PAGEVIEW
    /**
     * Created in initGemiusPlayer; stays null if initialization failed or never ran, and every
     * Gemius playback call then does nothing.
     */
    private var player: Player? = null
    /**
     * Set by callers and read fresh at each ad and program event; the initial PlayerData always
     * uses 0x0 regardless of this value.
     */
    var playerResolution = "0x0"
    /**
     * Shared by sendStreamEvent and sendPodcastEvent, so a radio event also resets the podcast
     * PLAY check, and the other way round.
     */
    private var lastSendedEvent: GemiusEventData? = null

    /**
     * Firebase is set up before the Gemius stream, so if initGemiusStream fails, Firebase still
     * works but the exception propagates and the audience setup is skipped.
     */
    fun initialize(context: Context, appName: String, gemiusStreamId: String, gemiusAudienceId: String? = null) {
        this.gemiusStreamId = gemiusStreamId
        this.gemiusAudienceId = gemiusAudienceId
        this.appName = appName

        initFirebase(context)
        initGemiusStream(context)

        if (gemiusAudienceId != null) {
            initGemiusAudience()
        }
    }

    private fun initGemiusAudience() {
        AudienceConfig.getSingleton().hitCollectorHost = "https://idm.hit.gemius.pl"
        AudienceConfig.getSingleton().scriptIdentifier = gemiusAudienceId
    }

    /**
     * Registers the app label and version with the Gemius Config, then builds the player. Reading
     * the package info or label can fail, and that failure is rethrown rather than swallowed.
     */
    private fun initGemiusStream(context: Context) {
        kotlin.runCatching {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val appVersion = packageInfo.versionName
            val name = context.applicationInfo.loadLabel(context.packageManager).toString()
            Config.setAppInfo(name, appVersion)
            Config.setLoggingEnabled(true)
        }.onSuccess {
            initGemiusPlayer(context)
            observeVolumeChanges()
        }.onFailure {
            throw it
        }
    }

    /**
     * The player id comes from gemiusStreamId, which initialize sets before this runs; the
     * starting volume is read once here.
     */
    private fun initGemiusPlayer(context: Context) {
        val playerData = PlayerData()
        playerData.volume = volume()
        playerData.resolution = "0x0"
        player = Player("Player_Sample_Broadcaster", "https://idm.hit.gemius.pl", gemiusStreamId, playerData)
        player?.setContext(context)
    }

    /* Screens */

    fun sendScreen(name: ScreenName, details: String? = null, eventType: BaseEvent.EventType = BaseEvent.EventType.FULL_PAGEVIEW) {
        // The check also records the new screen, so it must run before anything is sent.
        if (checkScreenIsSended(name, details, eventType)) return

        // Firebase receives only full page views; other Gemius event types go to Gemius alone.
        if (enableFirebase && eventType == BaseEvent.EventType.FULL_PAGEVIEW) {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, name.screenName)
            firebaseAnalytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
        }
        if (enableGemius) {
            // Audience screens need a non-empty script id.
            gemiusAudienceId?.takeIf { it.isNotEmpty() }?.let {
                sendGemiusAudienceScreen(name, details, eventType)
            }
        }
    }

    private fun checkScreenIsSended(name: ScreenName, details: String?, eventType: BaseEvent.EventType): Boolean {
        // A call counts as a repeat when the name matches and the details either match or are
        // omitted. After screen X with details a, a call for X with null is dropped, while X with
        // b is sent and replaces the saved details.
        return if (savedScreenName == name.screenName && (savedScreenDetails == details || details == null)) {
            true
        } else {
            savedScreenName = name.screenName
            savedScreenDetails = details
            savedScreenEventType = eventType
            false
        }
    }

    private fun sendGemiusAudienceScreen(name: ScreenName, details: String? = null, eventType: BaseEvent.EventType) {
        Log.d("AnalyticsManager", "screen: $name, details: $details, event: $eventType")
        val event = AudienceEvent(MyApplication.getInstance().applicationContext)
        event.scriptIdentifier = gemiusAudienceId
        event.eventType = eventType
        // Slashes are stripped and details appended after an underscore, so a screen name a/b with
        // details 7 is reported as ab_7.
        var screenName = name.screenName.replace("/", "")
        if (details != null) {
            screenName = "${screenName}_$details"
        }
        event.addExtraParameter("screen", screenName)
        event.sendEvent()
    }

    /* Events */

    fun sendEvent(event: AnalyticsEventConst, detailsInfo: String? = null, param: String? = null, parameters: Map<String, String>? = null) {
        // The key's first two slash-separated parts become the Firebase name: SETTINGS_PUSH, with
        // key ustawienia/push, is logged as ustawienia_push. Only Firebase receives these events.
        val keyParts = event.key.split("/")
        if (enableFirebase) {
            sendFirebaseEvent(keyParts[0], keyParts[1], detailsInfo, param, parameters)
        }
    }

    /* Gemius */

    fun sendPlayerEvent(event: StreamEventType, item: StreamPlayerItem) {
        // Live stations and podcast episodes use different program ids and offsets, so the content
        // type picks the path.
        when (item.content) {
            PlayerContent.STREAM -> sendStreamEvent(event, item)
            PlayerContent.PODCAST -> sendPodcastEvent(event, item)
        }
    }

    fun sendAdEvent(ad: AdInfo, event: StreamEventType, offset: Int, program: String) {
        val eventName =  event.name
        Log.d("AnalyticsManager", "ad event: $eventName, id: ${ad.id}, name: ${ad.name}, offset: $offset for program: $program")

        // NEW_PROGRAM registers the ad and its metadata under ad.id; every other event type is
        // reported against ad.id within the given program.
        if (event == NEW_PROGRAM) {
            val adData = AdData()
            adData.name = ad.name
            adData.duration = ad.duration.toInt()
            adData.adType = AdData.AdType.SPOT
            adData.adFormat = 1
            adData.resolution = playerResolution
            adData.volume = volume()
            player?.newAd(ad.id, adData)
        } else {
            sendAdEventData(event, ad, offset, program)
        }
    }

    private fun sendAdEventData(event: StreamEventType, ad: AdInfo, offset: Int, program: String) {
        val data = EventAdData()
        data.autoPlay = true
        data.resolution = playerResolution
        data.volume = volume()
        data.adDuration = ad.duration.toInt()
        // Only these four types reach Gemius for ads; other types, such as STOP and SEEK, are
        // dropped silently.
        when (event) {
            PLAY -> player?.adEvent(program, ad.id, offset, Player.EventType.PLAY, data)
            PAUSE -> player?.adEvent(program, ad.id, offset, Player.EventType.PAUSE, data)
            COMPLETE -> player?.adEvent(program, ad.id, offset, Player.EventType.COMPLETE, data)
            CLOSE -> player?.adEvent(program, ad.id, offset, Player.EventType.CLOSE, data)
            else -> {}
        }
    }

    private fun sendPodcastEvent(event: StreamEventType, episode: StreamPlayerItem) {
        Log.d("AnalyticsManager", "event: $event, episodeID: ${episode.itemId}, offset: ${episode.offset}")
        var show: Show? = null
        // NEW_PROGRAM registers the episode under itemId with its length. When the parent show is
        // found, its title is sent as the series; later events reuse the same itemId.
        if (event == NEW_PROGRAM) {
            val id = episode.parentId?.toLong()
            if (id != null) {
                show = PodcastProvider.getInstance().getShowWithId(id)
            }

            val programData = ProgramData()
            programData.name = episode.cropNameForGemius()
            programData.duration = episode.length
            programData.programType = ProgramData.ProgramType.AUDIO
            programData.transmissionType = 1
            programData.programGenre = 4
            programData.resolution = playerResolution
            if (show != null) programData.series = show.title
            programData.volume = volume()

            player?.newProgram(episode.itemId, programData)
        } else {
            // Only a repeated PLAY for the same episode is dropped; every other event is sent and
            // recorded. Play, pause, play therefore sends all three, while play, play sends one.
            if (event == PLAY && lastSendedEvent?.event == PLAY && lastSendedEvent?.programId == episode.itemId) return
            val eventData = GemiusEventData(event, episode.itemId, episode.offset)
            lastSendedEvent = eventData
            sendProgramEventData(eventData)
        }
    }

    private fun sendStreamEvent(event: StreamEventType, station: StreamPlayerItem) {
        // Radio has no playback position, so the offset is the current Unix time in seconds: a
        // clock of 1,700,000,000,000 ms gives 1,700,000,000, which fits in an Int.
        val offset = (Date().time / 1000).toInt()
        // The escaped name serves as the program id, name and channel, so NEW_PROGRAM and later
        // events match on it.
        val stationName = station.escapedName()
        if (event == NEW_PROGRAM) {
            val programData = ProgramData()
            programData.name = stationName
            programData.duration = -1
            programData.programType = ProgramData.ProgramType.AUDIO
            programData.transmissionType = 2
            programData.programGenre = 1
            programData.transmissionChannel = stationName
            programData.transmissionStartTime = currentTimeString()
            programData.resolution = playerResolution
            programData.volume = volume()
            player?.newProgram(stationName, programData)
            Log.d("AnalyticsManager", "event: $event, programId: $stationName name: $stationName, transmissionChannel: $stationName offset: $offset")
        } else {
            val eventData = GemiusEventData(event, stationName, offset)
            // Unlike the podcast path, every event type is compared with the last sent one through
            // isEqual, and a non-matching event replaces it.
            if (!isEventSendedBefore(eventData)) {
                Log.d("AnalyticsManager", "event: $event station: $stationName, offset: $offset")
                sendProgramEventData(eventData)
            }
        }
    }

    private fun isEventSendedBefore(eventData: GemiusEventData): Boolean {
        return if (eventData.isEqual(lastSendedEvent)) {
            true
        } else {
            lastSendedEvent = eventData
            false
        }
    }

    /**
     * autoPlay is false here but true for ads, and STOP and SEEK are forwarded only on this path.
     */
    private fun sendProgramEventData(eventData: GemiusEventData) {
        val data = EventProgramData()
        data.autoPlay = false
        data.resolution = playerResolution
        data.volume = volume()
        when (eventData.event) {
            PLAY -> player?.programEvent(eventData.programId, eventData.offset, Player.EventType.PLAY, data)
            PAUSE -> player?.programEvent(eventData.programId, eventData.offset, Player.EventType.PAUSE, data)
            COMPLETE -> player?.programEvent(eventData.programId, eventData.offset, Player.EventType.COMPLETE, data)
            CLOSE -> player?.programEvent(eventData.programId, eventData.offset, Player.EventType.CLOSE, data)
            STOP -> player?.programEvent(eventData.programId, eventData.offset, Player.EventType.STOP, data)
            SEEK -> player?.programEvent(eventData.programId, eventData.offset, Player.EventType.SEEK, data)
            else -> {}
        }
    }

    /**
     * Seconds since the epoch as a decimal string, the same clock that the radio offset uses.
     */
    private fun currentTimeString(): String {
        val currentTime = Date().time / 1000
        return currentTime.toString()
    }

    /**
     * Percent of the music stream's maximum: a current volume of 7 out of 15 gives 46.67, which is
     * truncated to 46. A silent stream reports -1 instead of 0, and 50 is returned when there is
     * no application context.
     */
    private fun volume(): Int {
        if (MyApplication.getInstance().applicationContext == null) return 50
        val audio = MyApplication.getInstance().applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val maxValue = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val currentValue = audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
        val volume = ((currentValue / maxValue) * 100).toInt()
        return if (volume == 0) -1 else volume
    }

    private fun observeVolumeChanges() {
    }

    private fun initFirebase(context: Context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    /**
     * The event name is id_name. detailsInfo is sent as stream_name, additionalParam as param, and
     * each non-null map entry under its own key.
     */
    private fun sendFirebaseEvent(id: String, name: String, detailsInfo: String? = null, additionalParam: String? = null, parameters: Map<String, String>? = null) {
        val eventName = "${id}_$name"
        firebaseAnalytics?.logEvent(eventName) {
            detailsInfo?.let {
                param("stream_name", it)
            }
            // values longer than 39 characters are cut to their first 38
            additionalParam?.let {
                param("param", if (it.length > 39) it.substring(0, 38) else it)
            }
            parameters?.let {
                for (key in it.keys) {
                    val value = it[key]
                    value?.let {
                        param(key, if (value.length > 39) value.substring(0, 38) else value)
                    }
                }
            }
        }
    }

    /**
     * Created eagerly when the companion loads; getInstance always returns this same object.
     */
    companion object {
        private val instance = AnalyticsManager()

        fun getInstance(): AnalyticsManager {
            return instance
        }
    }
}
