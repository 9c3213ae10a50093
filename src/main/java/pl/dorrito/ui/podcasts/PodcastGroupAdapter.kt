/*
 * Binds a list of episodes to RecyclerView rows built from the played-item layout, all of one view
 * type. Each bind fills in the duration text and the title, and loads a circle-cropped cover with
 * Coil. Taps on the row and on its play button both go to the owning PodcastGroupFragment's
 * playStreamEpisode. Because dataSource is a public var, whoever replaces it must call a notify
 * method for the rows to refresh.
 */
package pl.dorrito.ui.podcasts

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation

import pl.seldarel.shared.models.ListViewType
import pl.seldarel.shared.models.spreaker.Episode
import pl.dorrito.R

class PodcastGroupAdapter(private val context: Context,
						  var dataSource: List<Episode>,
						  val fragment: PodcastGroupFragment)
	: RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
	private val inflater: LayoutInflater
			= context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

	// ------------------------------------------------------------------------ other

	inner class ViewHolder(itemView: RelativeLayout) : RecyclerView.ViewHolder(itemView)

	// ------------------------------------------------------------------------ RecyclerView.Adapter

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		val view = inflater.inflate(R.layout.list_item_played, parent, false)
		/**
		 * The cast expects the layout root to be a RelativeLayout; any other root throws
		 * ClassCastException here.
		 */
		return ViewHolder(view as RelativeLayout)
	}

	override fun getItemCount() = dataSource.size

	/**
	 * Every position reports the same type, so all rows share one pool of recycled holders.
	 */
	override fun getItemViewType(position: Int): Int = ListViewType.ITEM.ordinal

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		val episode = getItem(position)
		val artist = holder.itemView.findViewById<TextView>(R.id.radio_item_played_artist)
		val title = holder.itemView.findViewById<TextView>(R.id.radio_item_played_title)
		val cover = holder.itemView.findViewById<ImageView>(R.id.radio_item_played_cover)
		val playButton = holder.itemView.findViewById<ImageView>(R.id.radio_item_played_play_button)
		artist.text = episode.durationDescription()
		// Selection matters for TextViews set to marquee; here only the title is selected.
		artist.isSelected = false
		title.text = episode.title
		title.isSelected = true
		title.textSize = 15f
		val url = episode.imageOriginalUrl
		// The cover view is the target, so the image is set there, cropped to a circle, once
		// loading finishes.
		Coil.imageLoader(cover.context).enqueue(ImageRequest.Builder(cover.context)
										.data(url)
										.target(cover)
										.transformations(CircleCropTransformation())
										.build())

		// Listeners are set again on every bind, so a recycled row plays the episode it now shows.
		holder.itemView.setOnClickListener {
			fragment.playStreamEpisode(episode)
		}
		playButton.setOnClickListener {
			fragment.playStreamEpisode(episode)
		}
	}

	/**
	 * Throws IndexOutOfBoundsException for a position outside dataSource.
	 */
	fun getItem(position: Int): Episode = dataSource[position]
}
