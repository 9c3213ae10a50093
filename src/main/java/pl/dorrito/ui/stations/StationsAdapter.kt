/*
 * Binds a list of Station records to large player cards whose play button starts or stops the
 * stream on the player held by the given MainMenuFragment. onBindViewHolder sizes and pads each
 * card, then preparePlayerView fills in the cover, name and title, attaches the button listener
 * and calls setupPlayerState, which redraws the button, loader and ad banner from one player
 * state. The state is read from fragment.player when a card is prepared, so a card changes only
 * when it is prepared again.
 */
package pl.dorrito.ui.stations

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest

import pl.seldarel.shared.extensions.ViewHelper
import pl.seldarel.shared.helpers.AppAdministrator
import pl.seldarel.shared.helpers.analitics.AnalyticsEventConst
import pl.seldarel.shared.helpers.analitics.AnalyticsManager
import pl.seldarel.shared.models.Song
import pl.seldarel.shared.models.Station
import pl.seldarel.shared.player.PlayerState
import pl.seldarel.shared.player.StreamPlayerItemFactory
import pl.dorrito.R
import pl.dorrito.ui.MainMenuFragment

class StationsAdapter(var stations: List<Station>, var fragment: MainMenuFragment?) : RecyclerView.Adapter<RecyclerView.ViewHolder?>() {
    /**
     * Both sizes are fractions of ViewHelper.getScreenWidth(), truncated to Int; with 1080 that
     * gives a height of 874 and a width of 745.
     */
    val itemHeight = (ViewHelper.getScreenWidth() * 0.81).toInt()
    val itemWidth = (ViewHelper.getScreenWidth() * 0.69).toInt()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_player_big, parent, false)
        return ViewHolder(view)
    }

    /**
     * Every bind passes no song, so the title line is cleared, which also wipes text left on a
     * recycled card, and the cover falls back to the station image.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        preparePlayerView(holder.itemView, item)
        setPaddingsForItem(holder.itemView)
        holder.itemView.layoutParams.width = itemWidth
        holder.itemView.tag = position
    }

    override fun getItemCount(): Int {
        return stations.size
    }

    private fun getItem(position: Int): Station {
        return stations[position]
    }

    private fun setPaddingsForItem(view: View) {
        // Turns part of the width left beside a card into side padding: with 1080 and a width of
        // 745, (1080 - 745) / 8 is 41 by integer division, and minus 12 gives 29 on each side.
        val padding = (ViewHelper.getScreenWidth() - itemWidth) / 8 - 12
        view.setPadding(padding, 0, padding, 0)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun preparePlayerView(view: View, station: Station, song: Song? = null) {
        var state = PlayerState.STOPPED
        // Only the station currently loaded in the player reflects the live player state
        if (fragment?.player?.item?.itemId == station.id.toString()) {
            state = fragment?.player?.state?.value!!
        }

        /**
         * A song's image takes priority; without a song, or when its image is null, the station's
         * image is loaded.
         */
        val image = song?.image ?: station.image
        val picture: ImageView = view.findViewById(R.id.playerBig_coverImageView)

        Coil.imageLoader(picture.context).enqueue(
            ImageRequest.Builder(picture.context).data(image).target(picture).build()
        )

        view.findViewById<TextView>(R.id.playerBig_streamTitle).text = station.name

        view.findViewById<CardView>(R.id.playerBig_topProgress_cardView).visibility = View.GONE

        if (song != null) {
            view.findViewById<TextView>(R.id.playerBig_title).text = song.shortDescription
        } else {
            view.findViewById<TextView>(R.id.playerBig_title).text = ""
        }

        val playButton = view.findViewById<ImageButton>(R.id.playerBig_playButton)

        /**
         * A new listener is set on each bind, so it captures the station currently shown on this
         * card.
         */
        playButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Taps do nothing until AppAdministrator reports interstitialShowed, and also
                // while the player is buffering or waiting for an ad to end.
                if (!AppAdministrator.getInstance().interstitialShowed) {
                    return
                }

                val playerState = fragment?.player?.state?.value!!
                if (playerState === PlayerState.BUFFERING || playerState === PlayerState.WAITING_FOR_ADS_END) {
                    return
                }
                // The selected flag, last set by setupPlayerState, decides the action: an
                // unselected button becomes selected and starts this station's stream, and a
                // selected one is cleared and stops the player, each after logging its analytics
                // event.
                playButton.isSelected = !playButton.isSelected
                if (playButton.isSelected) {
                    AnalyticsManager.getInstance().sendEvent(AnalyticsEventConst.PLAYER_STREAM_PLAY, station.escapedName())
                    fragment?.player?.playNewStream(StreamPlayerItemFactory().getItem(station))
                } else {
                    AnalyticsManager.getInstance().sendEvent(AnalyticsEventConst.PLAYER_STREAM_PAUSE, station.escapedName())
                    fragment?.player?.stop()
                }
            }
        })

        setupPlayerState(view, state)
    }

    private fun setupPlayerState(view: View, state: PlayerState) {
        val playButton = view.findViewById<ImageButton>(R.id.playerBig_playButton)
        val load: ProgressBar = view.findViewById(R.id.playerBig_streamLoader)
        // Resets the loader, selection and icon first, so states not matched below, such as
        // STOPPED, show a plain play button.
        load.visibility = View.GONE
        playButton.isSelected = false
        playButton.setImageResource(R.drawable.play_btn)
        // The banner stays while the player waits for an ad to end, whichever card is bound.
        if (fragment?.player?.state?.value != PlayerState.WAITING_FOR_ADS_END) fragment?.hideAdInfoBanner()

        when (state) {
            PlayerState.BUFFERING -> {
                playButton.isSelected = true
                load.visibility = View.VISIBLE
            }
            PlayerState.PLAYING -> {
                playButton.isSelected = true
            }
            PlayerState.WAITING_FOR_ADS_END -> {
                playButton.setImageResource(R.drawable.ic_pause_gray_button)
                fragment?.showAdInfoBanner()
            }
            else -> {
            }
        }
    }
}
