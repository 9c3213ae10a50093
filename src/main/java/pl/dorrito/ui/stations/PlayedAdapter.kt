/*
 * Adapts a mixed list of Song objects and header strings for a RecyclerView of played tracks.
 * getItemViewType classifies each entry by its runtime type, onCreateViewHolder picks the matching
 * layout, and onBindViewHolder fills either a song row (artist, title, circle-cropped cover,
 * hidden play button) or the header text. Holders cache no views, so each bind looks them up
 * again.
 */
package pl.dorrito.ui.stations

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import pl.seldarel.shared.models.ListViewType
import pl.seldarel.shared.models.Song
import pl.dorrito.R

/**
 * dataSource order is display order, and every entry that is not a Song must be a String, or the
 * header cast in onBindViewHolder fails. Example: ["Today", songA, songB] gives one header
 * followed by two song rows.
 */
class PlayedAdapter(context: Context, var dataSource: List<Any>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Any view type other than ITEM, including HEADER, yields a header holder.
            ListViewType.ITEM.ordinal -> {
                val itemLayout = inflater.inflate(R.layout.list_item_played, parent, false) as RelativeLayout
                ViewHolder(itemLayout)
            }
            else -> {
                HeaderViewHolder.from(parent)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        // Only a Song counts as an item; every other entry is reported as HEADER.
        return if (item is Song) {
            ListViewType.ITEM.ordinal
        } else {
            ListViewType.HEADER.ordinal
        }
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    private fun getItem(position: Int): Any {
        return dataSource[position]
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The type is recomputed from the item rather than read from the holder, matching the
        // choice made in onCreateViewHolder.
        if (getItemViewType(position) == ListViewType.ITEM.ordinal) {
            val song = getItem(position) as Song
            val artistTextView = holder.itemView.findViewById<TextView>(R.id.radio_item_played_artist)
            val titleTextView = holder.itemView.findViewById<TextView>(R.id.radio_item_played_title)
            val coverImage = holder.itemView.findViewById<ImageView>(R.id.radio_item_played_cover)
            val play = holder.itemView.findViewById<ImageView>(R.id.radio_item_played_play_button)
            artistTextView.text = song.artistsDescription
            titleTextView.text = song.name
            // The play button is hidden on every row of this list.
            play.visibility = View.GONE

            (song.image ?: R.drawable.logo_vox_sq).let {
                val imageLoader = Coil.imageLoader(coverImage.context)
                val request = ImageRequest.Builder(coverImage.context)
                    .data(it)
                    .target(coverImage)
                    .transformations(CircleCropTransformation())
                    .build()
                // enqueue loads the image asynchronously into coverImage.
                imageLoader.enqueue(request)
            }

        } else {
            val text = getItem(position) as String
            val headerTextView = holder.itemView.findViewById<TextView>(R.id.radio_header_played_textView)
            headerTextView.text = text
        }
    }

    inner class ViewHolder(itemView: RelativeLayout) : RecyclerView.ViewHolder(itemView) {}

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        companion object {
            /**
             * Inflates the header with attachToRoot false, since RecyclerView attaches holder
             * views itself.
             */
            fun from(parent: ViewGroup): HeaderViewHolder {
                val layoutInflater = LayoutInflater.from(parent.context)
                val view = layoutInflater.inflate(R.layout.list_header_played, parent, false)
                return HeaderViewHolder(view)
            }
        }
    }
}
