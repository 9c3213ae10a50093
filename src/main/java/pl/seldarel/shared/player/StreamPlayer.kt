/*
 * Plays live radio streams and podcast episodes through one ExoPlayer, or hands them to a cast
 * manager when playback is remote, and mirrors the result into a MediaSession, a notification and
 * the `state` LiveData. A request goes from `playNewStream` to `playStream`, which either starts
 * an ad through `gamService` (playback resumes in `allAdsFinished`) or calls
 * `preparePlayerAndPlay`, which picks `playLocal` or `playRemote`. ExoPlayer callbacks then move
 * `state` between BUFFERING, PLAYING and STOPPED, while WAITING_FOR_ADS_END blocks both `stop` and
 * those callbacks until the ads end. The current `item`, the podcast `offset` in seconds and
 * `state` are shared by every path. Errors get one retry per item, and a buffering timeout forces
 * a stop.
 */
package pl.seldarel.shared.player

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.KeyEvent
import android.webkit.MimeTypeMap

import androidx.lifecycle.MutableLiveData
import androidx.media.session.MediaButtonReceiver

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.DefaultHlsDataSourceFactory
import com.google.android.exoplayer2.source.hls.HlsDataSourceFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.Util
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import org.jetbrains.anko.runOnUiThread

import pl.seldarel.shared.R
import pl.seldarel.shared.activities.RootMainActivity
import pl.seldarel.shared.extensions.getAppName
import pl.seldarel.shared.helpers.AppAdministrator
import pl.seldarel.shared.helpers.LabelGenerator
import pl.seldarel.shared.helpers.MediaSessionProvider
import pl.seldarel.shared.helpers.PodcastProvider
import pl.seldarel.shared.helpers.analitics.AdInfo
import pl.seldarel.shared.helpers.analitics.AnalyticsEventConst
import pl.seldarel.shared.helpers.analitics.AnalyticsManager
import pl.seldarel.shared.helpers.analitics.SonarEvent
import pl.seldarel.shared.helpers.playlist.NowPlayingService
import pl.seldarel.shared.helpers.playlist.NowPlayingServiceListener
import pl.seldarel.shared.player.ads.AdCappingManager
import pl.seldarel.shared.player.ads.GamService
import pl.seldarel.shared.player.ads.GamServiceListener

/**
 * The instance is the listener for its own ExoPlayer, the now-playing service and the buffer
 * timer, and for `gamService` when that is set from outside.
 */
class StreamPlayer(private val context: Context, private val mMediaSession: MediaSessionCompat) : Player.Listener, NowPlayingServiceListener, GamServiceListener, BufferTimerListener {

    companion object {
        /**
         * Shared by all instances and assigned in `initMediaSession`. It must be set before `stop`
         * or `playerReady` run, and the constructor's `init` ensures that.
         */
        lateinit var mPlaybackState: PlaybackStateCompat.Builder

        /**
         * `playStream` sets this to true. `LaunchPlayerBroadcastReceiver` sets it to false for any
         * intent that is not a media button. `updateLockScreenPlayer` posts a notification only
         * while it is true.
         */
        var showNotifi = true
    }

    lateinit var exoPlayer: ExoPlayer
    private lateinit var focusWrapper: AudioFocusWrapper

    var contentPendingIntent: PendingIntent? = null

    var eventListener : PlayerEventListener? = null

    /**
     * The podcast resume point in whole seconds. It starts at -1, and only a value above 0 makes
     * `playLocal` or `playRemote` start from it.
     */
    private var offset = -1
    var item : StreamPlayerItem? = null
    /**
     * The item that already got an error retry. `playerReady` clears it, so an item is retried
     * again only after it has reached READY.
     */
    private var retriedItem: StreamPlayerItem? = null
    /**
     * A strong reference to the artwork target, kept until the next load replaces it.
     */
    private var artworkTarget: Target? = null

    var listener: PlayerListener? = null

    val nowPlayingService = NowPlayingService()

    /**
     * `init` uses `postValue`, which applies later on the main thread. Every other write uses
     * `value`, which LiveData accepts only on the main thread.
     */
    var state: MutableLiveData<PlayerState> = MutableLiveData<PlayerState>()

    private val callbacks: PlayerCallbacks = PlayerCallbacks()


    /**
     * Ten seconds in milliseconds. Offsets move by `seekTime / 1000` = 10 seconds.
     */
    private val seekTime = 10 * 1000
    private val playerSonar = SonarEvent()

    private val cappingAdManager = AdCappingManager()
    var gamService: GamService? = null
    /**
     * The timer reports back through `timeToCheckBufferingState`.
     */
    private val bufferTimer = BufferTimer(this)

    var playbackLocation: PlaybackLocation = PlaybackLocation.LOCAL
    var mainActivity: RootMainActivity? = null

    /**
     * `initMediaSession` assigns `mPlaybackState`, which `stop` and `playerReady` read later.
     */
    init {
        state.postValue(PlayerState.UNKNOWN)
        initMediaSession()
        initPlayer()
        initPlayingService()
    }

    /**
     * Keeps the player's offset and the item's offset equal, both in seconds.
     */
    private fun setOffset(newOffset: Int) {
        offset = newOffset
        Log.d("StreamPlayer", "newOffset $newOffset")

        item?.offset = newOffset
    }

    private fun initPlayer() {
        // The values passed to `setBufferDurationsMs` are, in order, the minimum buffer, the
        // maximum buffer, the buffer needed to start playback, and the buffer needed to resume
        // after a rebuffer, all in milliseconds.
        val loadControl: LoadControl = DefaultLoadControl.Builder()
                .setAllocator(DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE))
                .setBufferDurationsMs(
                        50000,
                        95000,
                        13000,
                        20000
                )
                .setTargetBufferBytes(DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES)
                .setPrioritizeTimeOverSizeThresholds(DefaultLoadControl.DEFAULT_PRIORITIZE_TIME_OVER_SIZE_THRESHOLDS)
                .build()

        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val playbackAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build()

        // The audio attributes are not given to ExoPlayer. They go only to `AudioFocusWrapper`,
        // which handles focus separately.
        exoPlayer = ExoPlayer.Builder(context)
                .setLoadControl(loadControl)
                .build()

        focusWrapper = AudioFocusWrapper(playbackAttributes, audioManager, this)
        // In foreground mode ExoPlayer keeps its resources while idle, so restarting does not have
        // to acquire them again.
        exoPlayer.setForegroundMode(true)

        exoPlayer.addListener(this)
    }

    /**
     * `stop` returns early while ads are pending, so no STOP or PAUSE event is sent then. The ad
     * branch below sends the ad CLOSE event instead.
     */
    fun onDestroy() {
        gamService?.onDestroy()
        stop(false, true)
        if (item == null) return
        AppAdministrator.getInstance().currentRadioPlayedPosition = -1
        if (state.value == PlayerState.WAITING_FOR_ADS_END && gamService?.getCurrentSimpleAd() != null)
        {
            // Streams are reported under their analytic name and podcasts under their item id.
            // `adEvent` uses the same rule.
            val name = if (item?.content == PlayerContent.STREAM) item!!.getAnalyticName() else item!!.itemId
            AnalyticsManager.getInstance().sendAdEvent(gamService?.getCurrentSimpleAd()!!, StreamEventType.CLOSE, gamService!!.offset(), name)
        }
        else {
            savePodcastOffsetIfNeeded()
            eventListener?.newEvent(item!!, StreamEventType.CLOSE)
        }
        NotificationHelper.getNotificationManager()?.cancelAll()
    }

    fun setAdCappingNow(){
        cappingAdManager.setCappingNow()
    }

    /**
     * A cast state change never overwrites the ad-wait state, so the later `allAdsFinished` still
     * finds the flow it expects.
     */
    fun setNewCastState(newState: PlayerState){
        if(state.value != PlayerState.WAITING_FOR_ADS_END)
            state.value = newState
    }

    /**
     * `stop` sets STOPPED, so `play` then reaches `playStream`, which may run an ad first because
     * `tryPlayAd` defaults to true.
     */
    fun playCurrentStreamOnCastIfNeeded(){
        if(state.value == PlayerState.PLAYING) {
            stop(true, true)
            play()
        }
    }

    private fun initPlayingService() {
        nowPlayingService.lockScreenPlayerListener = this
    }


    private fun initMediaSession(){

        mMediaSession.setCallback(callbacks)

        // Set an initial PlaybackState with ACTION_PLAY, so media buttons can start the player

        mPlaybackState = PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or
                        PlaybackStateCompat.ACTION_PLAY
                )
        mMediaSession.setPlaybackState(mPlaybackState.build())

        // An active session is what receives media button and transport commands.
        mMediaSession.isActive = true

        NotificationHelper.setupNotificationChannel(context)

    }

    /**
     * Also stores `subtitle` on the current item. `state.value!!` relies on `state` having been
     * set before a notification is shown.
     */
    override fun updateLockScreenPlayer(title: String?, subtitle: String, image: Bitmap?, imageUrl: String?) {

        val lockScreenTitle = title ?: LabelGenerator.appName()
        item?.subtitle = subtitle

        // The content intent is built once, after `mainActivity` is known. From Android S onward,
        // a PendingIntent must declare whether it is mutable.
        if (contentPendingIntent == null && mainActivity != null){
            contentPendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.getActivity(context, 1, Intent(context, mainActivity!!.javaClass), PendingIntent.FLAG_MUTABLE)
            else
                PendingIntent.getActivity(context, 1, Intent(context, mainActivity!!.javaClass), PendingIntent.FLAG_UPDATE_CURRENT)
        }
        if (showNotifi && playbackLocation == PlaybackLocation.LOCAL) {
            NotificationHelper.showPlaybackNotification(state.value!!, context, mMediaSession, lockScreenTitle, subtitle, image, imageUrl, contentPendingIntent, item)
        }
    }

    /**
     * If the previous item is still active, it is closed first: its offset is saved, STOP is sent
     * and `state` becomes STOPPED. Because of this, `playStream`'s same-item guard lets a replay
     * of the same item restart.
     */
    fun playNewStream(item: StreamPlayerItem, tryPlayAd: Boolean = true){
        if (this.item != null && state.value != PlayerState.STOPPED) {
            savePodcastOffsetIfNeeded()
            eventListener?.newEvent(this.item!!, StreamEventType.STOP)
            state.value = PlayerState.STOPPED
        }

        if (item.content == PlayerContent.STREAM) {
            nowPlayingService.observePlayingStation(item)
            eventListener?.newEvent(item, StreamEventType.NEW_PROGRAM)
        }

        // For the same episode the offset just saved is kept. For example, a pause at 754 s
        // followed by replaying that episode makes `playLocal` seek to 754000 ms.
        if (item.content == PlayerContent.PODCAST) {
            cappingAdManager.newPlayerContent()
            if (this.item?.itemId != item.itemId){
                // Only the player's offset: the previous item keeps the one saved above.
                offset = 0
                eventListener?.newEvent(item, StreamEventType.NEW_PROGRAM)
            }
        }

        playStream(item, tryPlayAd)
    }

    private fun playStream(item: StreamPlayerItem, tryPlayAd: Boolean = true) {

        // The call does nothing if this exact item is already active, meaning it is playing,
        // buffering or waiting for ads.
        if(this.item == item && state.value != PlayerState.STOPPED) return

        showNotifi = true

        if (state.value == PlayerState.PLAYING) {
            exoPlayer.stop()
        }
        // The capping key is the parent id, or the source URL when there is no parent id. The ad
        // branch runs only when this returns true and `tryPlayAd` is set.
        val isFreeTime = cappingAdManager.playAd(item.parentId ?: item.sourceURL)
        focusWrapper.requestAudioFocus()

        // Set before either branch, because both `preparePlayerAndPlay` and `playAdsBeforeStream`
        // read `this.item`.
        this.item = item

        if (!isFreeTime || !tryPlayAd){
            preparePlayerAndPlay()
        }else {
            // Cast playback is paused for as long as the player waits for the ads to finish.
            if (playbackLocation == PlaybackLocation.REMOTE){
                mainActivity?.castManager?.pauseCast()
            }
            state.value = PlayerState.WAITING_FOR_ADS_END
            playAdsBeforeStream()
        }
    }

    /**
     * Without a GAM tag, playback starts at once. With one, playback continues only when
     * `allAdsFinished` is called.
     */
    private fun playAdsBeforeStream(){
        if (item?.gamTag != null) {
            gamService?.startAd(item!!.gamTag!!)
        } else
            preparePlayerAndPlay()
    }

    /**
     * Only a stopped player is resumed. It goes through `playStream`, so an ad may play first.
     */
    fun play() {
        if (state.value == PlayerState.STOPPED) {
            item?.let { playStream(it) }
        }
    }

    /**
     * `showNotifi` here shadows the companion flag and chooses between refreshing the notification
     * with paused state and ending now-playing observation. `sendGemius` controls the STOP or
     * PAUSE event and `adStopped`. `force` overrides the ad-wait guard.
     */
    fun stop(showNotifi: Boolean = true, sendGemius: Boolean = true, force: Boolean = false) {
        if (item == null) return

        if (state.value == PlayerState.WAITING_FOR_ADS_END && !force) return

        if (playbackLocation == PlaybackLocation.REMOTE){
            mainActivity?.castManager?.pauseCast()
        }

        playerSonar.stop()

        if (state.value != PlayerState.STOPPED) {

            if (sendGemius) {
                cappingAdManager.adStopped()
                if (item!!.content == PlayerContent.STREAM) {
                    eventListener?.newEvent(item!!, StreamEventType.STOP)
                } else {
                    savePodcastOffsetIfNeeded()
                    eventListener?.newEvent(item!!, StreamEventType.PAUSE)
                }
            }

            // STOPPED is set before `exoPlayer.stop()`. Its IDLE callback then re-enters
            // `stop(sendGemius = false)`, which finds STOPPED and skips this block.
            state.value = PlayerState.STOPPED
            mPlaybackState.setState(PlaybackStateCompat.STATE_PAUSED, exoPlayer.currentPosition, 1f)
            mMediaSession.setPlaybackState(mPlaybackState.build())

            if (showNotifi) {
                updateLockScreenPlayer(item?.title, item?.subtitle ?: "", null, item?.logo)
            } else {
                nowPlayingService.stopObservePlayingStation()
            }
            focusWrapper.abandonAudioFocus()
            exoPlayer.stop()
        }
    }

    /**
     * Both act on ExoPlayer alone and leave `state`, the offset and the media session unchanged.
     */
    fun pause() = exoPlayer.pause()

    fun resume() = exoPlayer.play()

    /**
     * Podcasts only. For example, position 123456 ms sets offset 123, which becomes 133, and the
     * player seeks to 133456 ms. With length 130000 ms nothing happens, because 133456 is not
     * below the length.
     */
    fun forward(){
        if (state.value != PlayerState.PLAYING) return

        if(item?.content == PlayerContent.PODCAST){
            if (position + seekTime < length){
                podcastSeekAction()
                setOffset(offset + (seekTime / 1000))
                seekTo(position + seekTime)
            }
        }
    }

    /**
     * The position clamps at zero. For example, position 7000 ms gives 7000 − 10000 < 0, so the
     * offset becomes 0 and the player seeks to 0.
     */
    fun backward(){
        if (state.value != PlayerState.PLAYING) return

        if(item?.content == PlayerContent.PODCAST) {
            podcastSeekAction()

            if (position - seekTime > 0) {
                setOffset(offset - (seekTime / 1000))
                seekTo(position - seekTime)
            } else {
                setOffset(0)
                seekTo(0)
            }
        }
    }

    /**
     * The SEEK event carries the offset from before the jump.
     */
    private fun podcastSeekAction(){
        savePodcastOffsetIfNeeded()
        eventListener?.newEvent(item!!, StreamEventType.SEEK)
    }

    private fun savePodcastOffsetIfNeeded(){
        setOffset(positionInSecond)
    }

    /**
     * Whole seconds, truncated, so 123999 ms gives 123.
     */
    private val positionInSecond : Int
        get() = (position / 1000).toInt()

    private val position: Long
        get() = when(playbackLocation){
            PlaybackLocation.LOCAL -> exoPlayer.currentPosition
            PlaybackLocation.REMOTE -> {
                // A cast position of 0 or less falls back to ExoPlayer's position.
                val castPosition = mainActivity?.castManager?.getPosition() ?: 0
                if (castPosition > 0) castPosition else exoPlayer.currentPosition
            }
        }

    private val length: Long
        get() = when(playbackLocation){
            PlaybackLocation.LOCAL -> exoPlayer.duration
            // The item length is in seconds. If it is null, the length is 0, and `forward` then
            // never seeks remotely.
            PlaybackLocation.REMOTE ->  (item?.length?.let { (it * 1000).toLong() }) ?: 0L
        }

    val progressDescription: String
        get(){
            val positionSeconds = position / 1000
            val lengthSeconds = length / 1000
            // Both parts are formatted from whole seconds and joined with " / ".
            return LabelGenerator.durationDescription(positionSeconds) + " / " + LabelGenerator.durationDescription(lengthSeconds)
        }

    private fun seekTo(position: Long){
        when(playbackLocation){
            PlaybackLocation.LOCAL -> exoPlayer.seekTo(position)
            PlaybackLocation.REMOTE -> mainActivity?.castManager?.seek(position)
        }
    }

    /**
     * Sets BUFFERING and starts the buffer timer. If READY has not arrived by the time the timer
     * fires, `timeToCheckBufferingState` stops playback.
     */
    private fun preparePlayerAndPlay() {
        if (item == null) return

        if (item!!.content != PlayerContent.STREAM)
            nowPlayingService.stopObservePlayingStation()

        state.value = PlayerState.BUFFERING
        playerSonar.start()
        bufferTimer.startBuffering()

        when(playbackLocation){
            PlaybackLocation.LOCAL -> playLocal()
            PlaybackLocation.REMOTE -> playRemote()
        }
    }

    private fun playLocal(){
        val selectedMedia = MediaItem.fromUri(item!!.sourceURL)

        val userAgent = Util.getUserAgent(context, context.getAppName())
        val headers = HashMap<String, String>()
        // Every request carries the app user agent and this Referer header.
        headers["Referer"] = LabelGenerator.referer()

        val httpDataSourceFac: DefaultHttpDataSource.Factory = DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setDefaultRequestProperties(headers)

        // HLS is chosen when "m3u8" appears anywhere in the URL, in any case. Any other URL is
        // played as a progressive source.
        if (item!!.sourceURL.contains("m3u8", true)) {
            val dataSourceFactory : HlsDataSourceFactory = DefaultHlsDataSourceFactory(httpDataSourceFac)

            val hlsSource =  HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(selectedMedia)

            exoPlayer.setMediaSource(hlsSource)
        } else {
            val progressiveSource =  ProgressiveMediaSource.Factory(httpDataSourceFac)
                .createMediaSource(selectedMedia)

            exoPlayer.setMediaSource(progressiveSource)
        }

        exoPlayer.prepare()
        // A podcast offset in seconds becomes milliseconds, for example 90 s becomes 90000 ms. It
        // is applied after `prepare` and before `play`.
        if (offset > 0){
            if (this.item?.content == PlayerContent.PODCAST) {
                seekTo(offset.toLong() * 1000)
            }
        }
        exoPlayer.play()
    }

    private fun playRemote(){
        // Casting prefers the secondary URL when there is one.
        val url = item?.secondaryURL ?: item?.sourceURL
        if (url != null){
            var startOffset = 0L
            if (offset > 0) {
                if (item?.content == PlayerContent.PODCAST)
                    startOffset = offset.toLong() * 1000
            }
            mainActivity?.castManager?.loadRemoteMedia(url, startOffset)
        }
    }

    /**
     * Returns null when the URL has no extension or the extension has no known MIME type.
     */
    fun getMimeType(url: String?): String? {
        var type: String? = null
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
        return type
    }

    //exo player listener
    override fun onPlaybackStateChanged(playbackState: Int) {
        super.onPlaybackStateChanged(playbackState)

        // ExoPlayer states are ignored during the ad wait. `allAdsFinished` ends that wait through
        // `preparePlayerAndPlay`.
        if (state.value == PlayerState.WAITING_FOR_ADS_END) return

        when (playbackState) {
            // IDLE, for example after an error, stops without sending events. `playerError`
            // handles the retry separately.
            Player.STATE_IDLE -> stop(sendGemius = false)
            Player.STATE_BUFFERING -> { state.value = PlayerState.BUFFERING }
            Player.STATE_READY -> {
                // Podcast artwork loads asynchronously. The lock screen updates whether loading
                // succeeds or fails; Picasso holds the target weakly, so artworkTarget keeps it.
                if (item?.content == PlayerContent.PODCAST){
                    Picasso.get().load(item!!.thumbnail ?: item!!.logo)
                        .into(object : Target {
                        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                            updateLockScreenPlayer(item?.title, "Podcast", bitmap, item?.logo)
                        }

                        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                            updateLockScreenPlayer(item?.title, "Podcast", null, item?.logo)
                        }
                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                    }.also { artworkTarget = it })
                }
                // PLAY is sent on every transition into READY, including READY after a rebuffer.
                eventListener?.newEvent(item!!, StreamEventType.PLAY)
                playerReady()
            }
            Player.STATE_ENDED -> onCompletion()
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        super.onPlayerError(error)
        playerError(error.message)
    }

    /**
     * Play commands replay the current item through `playNewStream` without ads, and pause
     * commands map to `stop(true)`. Skipping to the previous or next item does nothing.
     */
    inner class PlayerCallbacks : MediaSessionCompat.Callback() {

        override fun onPlay() {
            if (item != null) {
                playNewStream(item!!, false)
            }
        }

        override fun onSkipToPrevious() {
        }

        override fun onSkipToNext() {
        }

        override fun onPause() {
            stop(true)
        }

        /**
         * Only the key-down of the explicit PLAY and PAUSE keys is handled here. Every other
         * intent goes to the default MediaSessionCompat handling.
         */
        override fun onMediaButtonEvent(mediaButtonEvent: Intent?): Boolean {
            val event = mediaButtonEvent?.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
            if (event?.action == KeyEvent.ACTION_DOWN) {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_MEDIA_PLAY -> {
                        if (item != null) {
                            playNewStream(item!!, false)
                        }
                        return true
                    }
                    KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                        stop(true)
                        return true
                    }
                }
            }
            return super.onMediaButtonEvent(mediaButtonEvent)
        }

        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?){
            if (mediaId.isNullOrEmpty()) return

            // "e/" plus a number is a podcast episode id. Anything else must be an integer station
            // id; an id that is not a number or not known is ignored.
            if (mediaId.startsWith("e/")){
                // For example, "e/42" looks up episode 42. A non-numeric id returns from the
                // method, and an unknown episode plays nothing.
                PodcastProvider.getInstance().getEpisodeWithId(mediaId.drop(2).toLongOrNull() ?: return)?.let{
                    AnalyticsManager.getInstance().sendEvent(AnalyticsEventConst.AA_PODCAST_PLAY, it.escapedNameForGemius())
                    playNewStream(StreamPlayerItemFactory().getItem(it), false)
                }
            }
            else{
                // A non-integer id or an unknown station returns without playing anything.
                val item = AppAdministrator.getInstance().mainModel?.stationWithId(mediaId.toIntOrNull() ?: return) ?: return
                AnalyticsManager.getInstance().sendEvent(AnalyticsEventConst.AA_STREAM_PLAY, item.escapedName())
                playNewStream(StreamPlayerItemFactory().getItem(item), false)
            }
        }
    }

    //error player
    private fun playerError(message: String?) {
        Log.d("StreamPlayer", "PLAYER ERROR: $message")

        sendErrorEvent(message)

        // If item A fails, it is retried. If A fails again before reaching READY, it is not
        // retried, because it equals `retriedItem`.
        if (item != null && item != retriedItem){
            retriedItem = item
            // The retry is posted to the main looper and replays the same item without ads, once
            // until it plays again.
            Handler(Looper.getMainLooper()).post {
                stop(false, true)
                // `item` is read when the posted block runs, so it is whatever item is current at
                // that moment.
                playNewStream(item!!, false)
            }
        }
    }

    private fun sendErrorEvent(message: String?){
        // The error text falls back to a fixed string and the stream name falls back to "?".
        val parameters = mapOf<String, String>(
            Pair("player_error_text", message ?: "brak danych"),
            Pair("stream_name", item?.title ?: "?")
        )
        AnalyticsManager.getInstance().sendEvent(AnalyticsEventConst.ERROR_PLAYER, parameters = parameters)
    }

    /**
     * Clears the retry marker and reports PLAYING to the media session at ExoPlayer's current
     * position.
     */
    private fun playerReady() {
        state.value = PlayerState.PLAYING
        retriedItem = null
        mPlaybackState.setState(PlaybackStateCompat.STATE_PLAYING, exoPlayer.currentPosition, 1f)
        mMediaSession.setPlaybackState(mPlaybackState.build())
    }

    /**
     * Sets STOPPED directly, without calling `stop`. A finished podcast resets its offset to 0, so
     * the next play starts at the beginning.
     */
    private fun onCompletion() {
        state.value = PlayerState.STOPPED
        playerSonar.stop()
        if (item?.content == PlayerContent.PODCAST) {
            eventListener?.newEvent(item!!, StreamEventType.COMPLETE)
            setOffset(0)
            listener?.streamEnded(item!!.sourceURL)
        }
    }

    /**
     * The capping manager records a play only when the ads succeeded, keyed by parent id, then
     * source URL, then "unknow". Playback starts either way.
     */
    override fun allAdsFinished(success: Boolean) {
        if (success) cappingAdManager.adPlayedSuccessfully(item?.parentId ?: item?.sourceURL ?: "unknow")
        nowPlayingService.updatePlayerWithCurrentSong()
        preparePlayerAndPlay()
    }

    /**
     * Ad analytics are sent only while the player waits for ads. NEW_PROGRAM also puts the ad
     * title and the "in a few moments" message on the lock screen.
     */
    override fun adEvent(eventType: StreamEventType, ad: AdInfo, offset: Int) {
        if (state.value == PlayerState.WAITING_FOR_ADS_END) {
            val name = if (item!!.content == PlayerContent.STREAM) item!!.getAnalyticName() else item!!.itemId

            AnalyticsManager.getInstance().sendAdEvent(ad, event = eventType, offset = offset, name)
        }

        if(eventType == StreamEventType.NEW_PROGRAM) {
            val msg = if (item?.content == PlayerContent.PODCAST) context.getString(R.string.you_hear_podcast_in_few_moments)
            else context.getString(R.string.you_hear_radio_in_few_moments)

            updateLockScreenPlayer(context.getString(R.string.ad), msg, null, item?.logo)
        }
    }

    /**
     * Media button intents go to the shared session from `MediaSessionProvider`. Any other intent
     * turns notifications off until `playStream` runs again.
     */
    class LaunchPlayerBroadcastReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            if (intent.action == Intent.ACTION_MEDIA_BUTTON)
            {
                MediaButtonReceiver.handleIntent(MediaSessionProvider.getInstance().getSession(context), intent)
            }
            else{
                showNotifi = false
            }
        }
    }

    /**
     * The check runs on the main thread whatever thread the timer uses, since `state` is read and
     * written there. If the player is still BUFFERING, it stops without events or a notification,
     * and now-playing observation ends.
     */
    override fun timeToCheckBufferingState() {
        context.runOnUiThread {
            if (state.value == PlayerState.BUFFERING){
                stop(false, false, true)
            }
        }
    }

}
