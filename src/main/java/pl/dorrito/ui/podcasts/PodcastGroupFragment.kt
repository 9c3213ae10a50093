/*
 * Lists the episodes of one podcast show beside a large player panel, and uses the player to play
 * them. Episodes come back through a PodcastProvider listener that onCreateView registers. When
 * they arrive, the fragment picks the current episode, fills the list and the panel, and makes the
 * view visible. Player wiring happens in run(): at once if a player already exists, otherwise
 * later through playerBinded. Playback goes through playStreamEpisodeWithIndex and
 * playStreamAndRefreshProgress, and currentEpisode and episodes are shared by every path,
 * including streamEnded.
 */
package pl.dorrito.ui.podcasts

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import coil.request.ImageRequest
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.util.Timer
import pl.seldarel.shared.extensions.runOnUiThread
import pl.seldarel.shared.helpers.PodcastProvider
import pl.seldarel.shared.helpers.PodcastProviderListener
import pl.seldarel.shared.helpers.analitics.AnalyticsEventConst
import pl.seldarel.shared.helpers.analitics.AnalyticsManager
import pl.seldarel.shared.models.ScreenName
import pl.seldarel.shared.models.spreaker.Episode
import pl.seldarel.shared.models.spreaker.Show
import pl.seldarel.shared.player.PlayerContent
import pl.seldarel.shared.player.PlayerListener
import pl.seldarel.shared.player.PlayerState
import pl.seldarel.shared.player.StreamPlayer
import pl.seldarel.shared.player.StreamPlayerItemFactory
import pl.dorrito.MainActivity
import pl.dorrito.R
import pl.dorrito.ui.MainMenuFragment

class PodcastGroupFragment : MainMenuFragment(), PlayerListener {

    /**
     * Episode shown in the panel and played by the play button; chosen in episodesReady and
     * replaced whenever another index is played.
     */
    private var currentEpisode: Episode? = null
    /**
     * Assigned only in episodesReady with a non-empty list, so findEpisode, playStreamEpisode, the
     * play button and streamEnded throw if they run before episodes arrive.
     */
    private lateinit var episodes: List<Episode>
    /**
     * Bundle.getLong returns 0 for a missing key, so this is null only when there are no
     * arguments; a 0 then matches no episode unless one has id 0.
     */
    private var deepLinkEpisodeId: Long? = null
    private var show: Show? = null
    private var viewAdapter: RecyclerView.Adapter<*>? = null
    /**
     * Replaced on each updateProgress call and cancelled on STOPPED and in onDestroyView.
     */
    var timer: Timer? = null
    var refreshTime = 1000L
    /**
     * Set by the first timer tick; updateProgress checks it before cancelling the previous timer.
     */
    var isRunning = false
    private var listView: RecyclerView? = null
    /**
     * Kept so onDestroyView can unregister exactly the listener added in fetchEpisodesForShow.
     */
    private var episodesListener: PodcastProviderListener? = null
    // Picasso holds its target weakly, so the lock-screen target is kept here until it is called.
    private var imageTarget: Target? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        myView = inflater.inflate(R.layout.fragment_podcast_group, container, false)

        val showId = arguments?.getLong("showId")
        // Because getLong yields 0 rather than null for a missing key, the fetch runs whenever
        // arguments exist.
        showId?.let {
            fetchEpisodesForShow(showId)
            show = PodcastProvider.getInstance().getShowWithId(showId)
        }

        deepLinkEpisodeId = arguments?.getLong("episodeId")

        checkPlayer()

        // Without a player, MainActivity is told about this fragment so that playerBinded can call
        // run() once a player is bound.
        if (player != null)
            run()
        else
            (activity as MainActivity).setFragmentListener(this)

        myView.findViewById<TextView>(R.id.podcast_group_popBackButton).setOnClickListener {
            findNavController().popBackStack()
        }

        // Stays hidden until episodesReady has filled the list and panel; an empty episode list
        // leaves it hidden.
        myView.visibility = View.INVISIBLE
        return myView
    }

    override fun onResume() {
        super.onResume()
        AnalyticsManager.getInstance().sendScreen(ScreenName.PODCASTS_GROUP)
        // backFromBackground is set in onStop and cleared 600 ms after resuming.
        Handler().postDelayed({
            backFromBackground = false
        }, 600)
    }

    override fun onStop() {
        super.onStop()
        backFromBackground = true
    }

    override fun onDestroyView() {
        // Cancelling the timer and removing the listener stops ticks and episode callbacks from
        // touching a destroyed view.
        hideProgressBar()
        timer?.cancel()
        episodesListener?.let { PodcastProvider.getInstance().removeListener(it) }
        super.onDestroyView()
    }

    override fun playerBinded(player: StreamPlayer) {
        super.playerBinded(player)
        run()
    }


    private fun fetchEpisodesForShow(showId: Long) {
        PodcastProvider.getInstance().addListener(object : PodcastProviderListener {
            override fun episodesReady(episodes: List<Episode>) {
                // Empty results are ignored, so episodes stays unassigned and the view stays
                // invisible.
                if (episodes.isNotEmpty()) {
                    this@PodcastGroupFragment.episodes = episodes
                    // Priority is the deep-linked episode, then the episode the player holds if
                    // its content is a podcast, then the first episode; e.g. an unmatched
                    // deep-link id with the player holding podcast item 123 selects episode 123.
                    currentEpisode = findEpisode(deepLinkEpisodeId)
                    if (currentEpisode == null && player?.item?.content == PlayerContent.PODCAST) {
                        currentEpisode = findEpisode(player?.item?.itemId?.toLong())
                    }
                    if (currentEpisode == null) {
                        currentEpisode = episodes.first()
                    }
                    showPodcastList()
                    setupPlayerLayoutWithPodcast(currentEpisode)
                    myView.visibility = View.VISIBLE
                }
            }
        }.also { episodesListener = it })
        // The listener is added before the fetch is started, so results reported during this call
        // are not missed.
        PodcastProvider.getInstance().fetchEpisodes(showId)
    }

    fun run() {
        observePlayer()
        // Setting the listener lets the player call streamEnded on this fragment.
        player!!.listener = this
    }

    private fun observePlayer() {
        activity?.let { activity ->
            player!!.state.observe(viewLifecycleOwner) { playerState ->
                currentEpisode?.let {
                    updatePlayerView(playerState)
                }
            }
        }
    }

    private fun findEpisode(episodeId: Long?): Episode? {
        episodeId ?: return null
        // Returns null when no episode has the id.
        return episodes.firstOrNull { it.episodeId == episodeId }
    }

    fun showPodcastList() {
        val recyclerView = myView.findViewById<RecyclerView>(R.id.podcast_group_list)

        // The adapter receives the fragment itself along with the same episodes list.
        viewAdapter = PodcastGroupAdapter(myView.context, episodes, this)
        recyclerView.apply {
            adapter = viewAdapter
        }
        listView = recyclerView
    }


    fun playStreamEpisode(episode: Episode) {
        // Taps are ignored while buffering or waiting for ads; an episode not in the list gives
        // index -1, which playStreamEpisodeWithIndex rejects.
        if (player!!.state.value != PlayerState.BUFFERING
            && player!!.state.value != PlayerState.WAITING_FOR_ADS_END
        ) {
            val index = episodes.indexOf(episode)
            playStreamEpisodeWithIndex(index)
        }
    }

    private fun updatePlayerView(playerState: PlayerState) {
        // Stopping ends the progress ticks; they restart only through updateProgress.
        if (playerState == PlayerState.STOPPED) {
            timer?.cancel()
        }
        // Non-podcast content leaves the panel untouched.
        if (player!!.item?.content == PlayerContent.PODCAST) {
            runOnUiThread {
                // The icon is reset first so that the ads-waiting icon from an earlier state does
                // not remain.
                myView.findViewById<ImageButton>(R.id.playerBig_player_play).setImageResource(R.drawable.play_btn)
                hideAdInfoBanner()
                myView.findViewById<ImageButton>(R.id.playerBig_player_play).isSelected =
                    playerState == PlayerState.PLAYING || playerState == PlayerState.BUFFERING
                // The progress bar is hidden by default and shown again only for BUFFERING.
                myView.findViewById<ProgressBar>(R.id.playerBig_playerProgressBar).visibility = View.GONE
                if (playerState == PlayerState.BUFFERING) {
                    myView.findViewById<ProgressBar>(R.id.playerBig_playerProgressBar).visibility = View.VISIBLE
                } else if (playerState == PlayerState.WAITING_FOR_ADS_END) {
                    myView.findViewById<ImageButton>(R.id.playerBig_player_play)
                        .setImageResource(R.drawable.ic_pause_gray_button)
                    showAdInfoBanner()
                }
            }
        }
    }

    private fun setupPlayerLayoutWithPodcast(episode: Episode?) {
        episode ?: return
        // Screen width sizes the panel at 70% and the cover at 55%; e.g. 1080 px gives 756 and
        // 594.
        val display = activity?.windowManager?.defaultDisplay
        val size = Point()
        display?.getSize(size)

        // Returns early when the layout has no panel.
        val playerBig = myView.findViewById<ConstraintLayout>(R.id.playerBig) ?: return

        val podcastPlayerCoverImage = playerBig.findViewById<ImageView>(R.id.playerBig_coverImageView)
        val imageUrl = episode.imageOriginalUrl
        val coilImageLoader = coil.Coil.imageLoader(podcastPlayerCoverImage.context)
        val imageRequestBuilder = ImageRequest.Builder(podcastPlayerCoverImage.context)
            .data(imageUrl)
            .target(podcastPlayerCoverImage)
        coilImageLoader.enqueue(imageRequestBuilder.build())

        show?.let {
            val podcastPlayerTitle = playerBig.findViewById<TextView>(R.id.playerBig_streamTitle)
            podcastPlayerTitle.text = it.title
        }

        val podcastPlayerTitle = playerBig.findViewById<TextView>(R.id.playerBig_title)
        podcastPlayerTitle.text = episode.title

        val podcastNextButton = playerBig.findViewById<FrameLayout>(R.id.playerBig_player_next_view)
        podcastNextButton.visibility = View.VISIBLE
        val podcastNextButtonButton = playerBig.findViewById<ImageButton>(R.id.playerBig_player_next_button)
        // Skip buttons call the player's forward and backward, not the next or previous episode.
        podcastNextButtonButton.setOnClickListener {
            AnalyticsManager.getInstance().sendEvent(AnalyticsEventConst.PLAYER_PODCAST_SKIP_FORWARD)
            player!!.forward()
        }

        val podcastPrevButton = playerBig.findViewById<FrameLayout>(R.id.playerBig_player_prev_view)
        podcastPrevButton.visibility = View.VISIBLE
        val podcastPrevButtonButton = playerBig.findViewById<ImageButton>(R.id.playerBig_player_prev_button)
        podcastPrevButtonButton.setOnClickListener {
            AnalyticsManager.getInstance().sendEvent(AnalyticsEventConst.PLAYER_PODCAST_SKIP_BACKWARD)
            player!!.backward()
        }

        playerBig.layoutParams.width = (size.x * 0.7).toInt()

        val cardView = playerBig.findViewById<CardView>(R.id.coverCardView)
        cardView.layoutParams.width = (size.x * 0.55).toInt()

        preparePlayStopButton()
        // When the player is already on this episode, progress ticks resume and the button shows
        // its selected state.
        if (isPlayingEpisode(episode)) {
            updateProgress()
            myView.findViewById<ImageButton>(R.id.playerBig_player_play).isSelected = true
        } else {
            myView.findViewById<ImageButton>(R.id.playerBig_player_play).isSelected = false
        }

        // The player's current state is applied right away so the panel matches it.
        player!!.state.value?.let { state ->
            updatePlayerView(state)
        }
    }

    private fun isPlayingEpisode(episode: Episode): Boolean {
        // Both a playing or buffering state and an equal item id are required; a stopped player on
        // the same episode counts as not playing.
        return (player?.state?.value == PlayerState.PLAYING || player?.state?.value == PlayerState.BUFFERING)
                && episode.episodeId ==
                player?.item?.itemId?.toLong()
    }

    private fun preparePlayStopButton() {
        val playStopButton = myView.findViewById<ImageButton>(R.id.playerBig_player_play)
        // The button's selected state means "should play": a tap flips it, then plays or stops to
        // match.
        playStopButton.setOnClickListener {
            runOnUiThread {
                // The pending intent is set on every tap, before any playback starts.
                player!!.contentPendingIntent = podcastPendingItem()
                if (player!!.state.value != PlayerState.BUFFERING && player!!.state.value != PlayerState.WAITING_FOR_ADS_END) {
                    playStopButton.isSelected = !playStopButton.isSelected
                    if (playStopButton.isSelected) {
                        // With no current episode, or one missing from the list, the first episode
                        // is used.
                        if (currentEpisode == null) {
                            playStreamEpisodeWithIndex(0)
                        } else if (episodes.indexOf(currentEpisode!!) == -1) {
                            playStreamEpisodeWithIndex(0)
                        }
                        if (currentEpisode != null) {
                            playStreamAndRefreshProgress()
                        }
                        AnalyticsManager.getInstance().sendEvent(
                            AnalyticsEventConst.PLAYER_PODCAST_PLAY,
                            null,
                            currentEpisode?.escapedName()
                        )
                    } else {
                        AnalyticsManager.getInstance().sendEvent(
                            AnalyticsEventConst.PLAYER_PODCAST_PAUSE,
                            currentEpisode?.escapedName()
                        )
                        player!!.stop()
                    }
                }
            }
        }
    }

    private fun playNextPodcastEpisode() {
        // indexOf gives -1 for a null or missing episode, so the next index is 0 and the first
        // episode plays.
        val index = episodes.indexOf(currentEpisode)
        val newIndex = index + 1
        playStreamEpisodeWithIndex(newIndex)
    }

    private fun playPreviousPodcastEpisode() {
        val index = episodes.indexOf(currentEpisode)
        // At the first episode the index becomes -1, which playStreamEpisodeWithIndex ignores.
        val newIndex = index - 1
        playStreamEpisodeWithIndex(newIndex)
    }

    override fun streamEnded(stream: String) {
        // After the last episode the next index equals the list size and is ignored, so playback
        // does not wrap.
        playNextPodcastEpisode()
    }

    private fun playStreamEpisodeWithIndex(index: Int) {
        // Indexes outside 0..size-1 do nothing; with 5 episodes, 5 and -1 are both ignored.
        if (episodes.size > index && index >= 0) {
            currentEpisode = episodes[index]
            playStreamAndRefreshProgress()
            try {
                myView.findViewById<TextView>(R.id.playerBig_streamTitle).text =
                    show?.title ?: "Podcast"
                myView.findViewById<TextView>(R.id.playerBig_title).text = currentEpisode!!.title
                val podcastPlayerCoverImage = myView.findViewById<ImageView>(R.id.playerBig_coverImageView)
                val imageUrl = currentEpisode!!.imageOriginalUrl
                val coilImageLoader = coil.Coil.imageLoader(podcastPlayerCoverImage.context)
                val imageRequestBuilder = ImageRequest.Builder(podcastPlayerCoverImage.context)
                    .data(imageUrl)
                    .target(podcastPlayerCoverImage)
                coilImageLoader.enqueue(imageRequestBuilder.build())
            } catch (error: Error) {

            }
        }
    }

    private fun playStreamAndRefreshProgress() {
        // The lock-screen image starts loading before the new stream starts; both read
        // currentEpisode, which must be non-null.
        updateLockScreenPlayer()

        val streamPlayerItemFactory = StreamPlayerItemFactory()
        player!!.playNewStream(streamPlayerItemFactory.getItem(currentEpisode!!))
        updateProgress()
        myView.findViewById<TextView>(R.id.playerBig_title)?.visibility = View.VISIBLE
        myView.findViewById<TextView>(R.id.playerBig_topProgress)?.visibility = View.VISIBLE
    }

    private fun updateProgress() {
        // The running timer is cancelled before a new one is created.
        if (isRunning) {
            timer?.cancel()
        }
        // Ticks start at once and repeat every refreshTime ms (1000) on a background thread, until
        // a STOPPED state or the end of the view cancels the timer.
        timer = kotlin.concurrent.timer(
            name = "default",
            initialDelay = 0,
            period = refreshTime
        ) {
            run {
                // The tick runs off the main thread, so the text update is posted to the UI thread
                // and happens only while PLAYING.
                if (player!!.state.value == PlayerState.PLAYING) {
                    runOnUiThread {
                        myView.findViewById<TextView>(R.id.playerBig_topProgress)?.let {
                            it.text = player!!.progressDescription
                        }
                    }
                }
                isRunning = true
            }
        }
    }

    private fun updateLockScreenPlayer() {
        currentEpisode ?: return
        val picasso = Picasso.get()

        // Both callbacks read currentEpisode when they run, so a switch during loading shows the
        // newer episode's title.
        val imageTarget = object : Target {
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                // Fallback: Jeśli nie udało się załadować obrazu, użyj pustej bitmapy
                val emptyBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                player!!.updateLockScreenPlayer(
                    context?.getString(R.string.podcast),
                    currentEpisode!!.title,
                    emptyBitmap,
                    currentEpisode!!.imageUrl
                )
            }

            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                player!!.updateLockScreenPlayer(
                    context?.getString(R.string.podcast),
                    currentEpisode!!.title,
                    bitmap,
                    currentEpisode!!.imageUrl
                )
            }
        }
        this.imageTarget = imageTarget
        picasso.load(currentEpisode!!.imageUrl).into(imageTarget)
    }
}
