/*
 * Shows a hit list that mixes song entries and banner rows in one RecyclerView. getItemViewType
 * marks each HitListItem as ITEM and every other element as BANNER, and onCreateViewHolder
 * inflates the matching layout. onBindViewHolder fills only ITEM rows, with the position, song
 * name, artists, a circle-cropped cover and an arrow chosen from the item's balance. Banner rows
 * are inflated through BannerViewHolder.from and receive no binding.
 */
package pl.dorrito.ui.toplist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation

import pl.seldarel.shared.models.HitListItem
import pl.seldarel.shared.models.ListViewType
import pl.dorrito.R

/**
 * dataSource is read by index and never changed here, so its order and size are the list's order
 * and size.
 */
class ToplistAdapter(private val context: Context, private val dataSource: List<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ListViewType.ITEM.ordinal) {
            // The layout's root must be a RelativeLayout for this cast and for ViewHolder.
            val layout: RelativeLayout = inflater.inflate(R.layout.list_item_hitlist, parent, false) as RelativeLayout
            return ViewHolder(layout)
        }
        // Any view type other than ITEM gets the banner layout.
        return BannerViewHolder.from(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Banner positions fall through without binding, so list_banner is shown as inflated.
        if (getItemViewType(position) == ListViewType.ITEM.ordinal) {
            val item = getItem(position) as HitListItem
            val positionTextView = holder.itemView.findViewById<TextView>(R.id.hitlist_list_position)
            val title = holder.itemView.findViewById<TextView>(R.id.hitlist_list_title)
            val subtitle = holder.itemView.findViewById<TextView>(R.id.hitlist_list_artist)
            val cover = holder.itemView.findViewById<ImageView>(R.id.hitlist_list_cover)
            val progressBar = holder.itemView.findViewById<ProgressBar>(R.id.hitlist_list_progressBar)
            val scoreImage = holder.itemView.findViewById<ImageView>(R.id.hitlist_list_balance)

            positionTextView.setText(item.position.toString())
            title.setText(item.song.name)
            subtitle.setText(item.song.artistsDescription)
            // The progress bar is hidden on every bind, and nothing here shows it.
            progressBar.visibility = View.GONE

            val imageUrl = item.song.image

            // Cover requests go through Coil's shared loader for the view's context, with a circle
            // crop applied before display.
            val imageLoader = Coil.imageLoader(cover.context)
            val request = ImageRequest.Builder(cover.context)
                .data(imageUrl)
                .target(cover)
                .transformations(CircleCropTransformation())
                .build()
            imageLoader.enqueue(request)

            // Only the sign of balance matters: -3 picks the down arrow, 0 the stop icon and 5 the
            // up arrow, and each is loaded through Coil into the same scoreImage view.
            if (item.balance < 0) {
                var scoreImageResource = R.drawable.ic_down_ico

                val loader = Coil.imageLoader(scoreImage.context)
                loader.enqueue(ImageRequest.Builder(scoreImage.context)
                    .data(scoreImageResource)
                    .target(scoreImage)
                    .build())
            }
            else if (item.balance == 0) {
                var scoreImageResource = R.drawable.ic_stop_ico

                val loader = Coil.imageLoader(scoreImage.context)
                loader.enqueue(ImageRequest.Builder(scoreImage.context)
                    .data(scoreImageResource)
                    .target(scoreImage)
                    .build())
            }
            else {
                var scoreImageResource = R.drawable.ic_up_ico

                val loader = Coil.imageLoader(scoreImage.context)
                loader.enqueue(ImageRequest.Builder(scoreImage.context)
                    .data(scoreImageResource)
                    .target(scoreImage)
                    .build())
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        // The type is decided by the element's runtime class, so any object in dataSource that is
        // not a HitListItem becomes a banner row.
        if (item is HitListItem) {
            return ListViewType.ITEM.ordinal
        }
        return ListViewType.BANNER.ordinal
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    fun getItem(position: Int): Any {
        return dataSource.get(position)
    }


    inner class ViewHolder(itemView: RelativeLayout) : RecyclerView.ViewHolder(itemView)

    class BannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        companion object {
            /**
             * Inflates list_banner with the parent for layout parameters but without attaching it,
             * because RecyclerView attaches holder views itself.
             */
            fun from(parent: ViewGroup): BannerViewHolder {
                val inflater = LayoutInflater.from(parent.context)
                val view = inflater
                    .inflate(R.layout.list_banner, parent, false)

                return BannerViewHolder(view)
            }
        }
    }
}
