/*
 * Binds a list of played songs, mixed with banner entries, to a RecyclerView. getItemViewType
 * sorts each entry: Song entries use the played-item layout, and any other entry is a banner
 * inflated through BannerViewHolder.from. Song rows show artist and title, hide the play button
 * and load the cover with Coil as a circle crop, using a bundled logo when the song has no image.
 */
package pl.dorrito.ui.what_was_played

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

class WhatWasPlayedAdapter(
    private val context: Context,
    var dataSource: List<Any>,
    private val fragment: WhatWasPlayedFragment
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the ordinal returned by getItemViewType for that position.
        return if (viewType == ListViewType.ITEM.ordinal) {
            val itemRow = inflater.inflate(R.layout.list_item_played, parent, false) as RelativeLayout
            ViewHolder(itemRow)
        } else BannerViewHolder.from(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Banner rows get no binding and keep their layout as inflated.
        if (getItemViewType(position) == ListViewType.ITEM.ordinal) {
            // The cast holds because ITEM is returned only for Song entries.
            val item = getItem(position) as Song
            val artistTextView = holder.itemView.findViewById<TextView>(R.id.radio_item_played_artist)
            val songTitleTextView = holder.itemView.findViewById<TextView>(R.id.radio_item_played_title)
            val songImageView = holder.itemView.findViewById<ImageView>(R.id.radio_item_played_cover)
            // Views are looked up on every bind because ViewHolder keeps no references.
            val bigPlayButton = holder.itemView.findViewById<ImageView>(R.id.radio_item_played_play_button)



            artistTextView.text = item.artistsDescription
            songTitleTextView.text = item.name

            bigPlayButton.visibility = View.GONE

            // With no image, songPhoto becomes a drawable resource id, which Coil loads in the
            // same way as the image value.
            val songPhoto = item.image ?: R.drawable.logo_vox_sq

            val imageLoader = Coil.imageLoader(songImageView.context)
            val request = ImageRequest.Builder(songImageView.context)
                .data(songPhoto)
                .target(songImageView)
                .transformations(CircleCropTransformation())
                .build()
            // The load runs asynchronously and writes into songImageView when it finishes.
            imageLoader.enqueue(request)
        }
    }

    override fun getItemCount(): Int = dataSource.size

    override fun getItemViewType(position: Int): Int {

        // Any entry that is not a Song, null included, is treated as a banner.
        return when (getItem(position)) {
            is Song -> {
                ListViewType.ITEM.ordinal
            }
            else -> ListViewType.BANNER.ordinal
        }
    }

    fun getItem(position: Int) = dataSource[position]

    inner class ViewHolder(itemView: RelativeLayout) : RecyclerView.ViewHolder(itemView)

    class BannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        companion object {
            fun from(parent: ViewGroup): BannerViewHolder {
                val layoutInflater = LayoutInflater.from(parent.context)
                val view = layoutInflater.inflate(R.layout.list_banner, parent, false)
                return BannerViewHolder(view)
            }
        }
    }
}
