/*
 * A RecyclerView adapter that shows News items as rows in a single layout. Each holder sets its
 * click listener once; at click time it looks up the item at the holder's current position and
 * passes it to onItemClick, which the fragment sets after construction. onBindViewHolder fills the
 * title, the formatted publication date and a fixed "read more" label. When the item has an image
 * URL, Coil loads it asynchronously with rounded corners; otherwise the image is cleared.
 */
package pl.dorrito.ui.dont_miss_it

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.clear
import coil.ImageLoader
import coil.request.ImageRequest
import coil.transform.RoundedCornersTransformation
import pl.seldarel.shared.models.ListViewType
import pl.seldarel.shared.models.News
import pl.dorrito.R

class DontMissItAdapter(private val context: Context, var dataSource: MutableList<News>, private val fragment: DontMissItFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflator: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getItemViewType(position: Int): Int {
        // Every row uses the same view type, so all rows share one holder kind.
        return ListViewType.ITEM.ordinal
    }

    inner class ViewHolder(itemView: RelativeLayout) : RecyclerView.ViewHolder(itemView) {
        init {
            // Reading the position at click time, rather than at bind time, makes a recycled
            // holder report the item it currently shows. While onItemClick is null, clicks do
            // nothing.
            itemView.setOnClickListener {
                onItemClick?.let {
                    val item = getItem(adapterPosition)
                    it(item)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The root of list_item_news must be a RelativeLayout, or this cast throws.
        val layout: RelativeLayout = inflator.inflate(R.layout.list_item_news, parent, false) as RelativeLayout
        return ViewHolder(layout)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)

        val title = holder.itemView.findViewById<TextView>(R.id.news_item_title)
        val date = holder.itemView.findViewById<TextView>(R.id.news_item_date)
        val readMore = holder.itemView.findViewById<TextView>(R.id.news_item_read)
        // The safe cast gives null if the view is absent or not an ImageView.
        val image = holder.itemView.findViewById(R.id.news_item_image) as? ImageView

        title.text = item.name
        date.text = item.publicationDateString()
        readMore.text = context.getString(R.string.read_more)
        val url = item.image

        if (url != null) {
            // Uses Coil's shared image loader for the ImageView's context.
            val imageLoader: ImageLoader = Coil.imageLoader(image!!.context)
            val request = ImageRequest.Builder(image.context)
                .data(url)
                .target(image)
                .transformations(RoundedCornersTransformation(topLeft = 90f, topRight = 90f, bottomLeft = 90f, bottomRight = 90f))
                .build()
            // The request runs asynchronously; Coil sets the image on the target once loading
            // finishes.
            imageLoader.enqueue(request)
        } else {
            // A recycled row drops the picture of the item it showed before.
            image?.clear()
            image?.setImageDrawable(null)
        }

    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    fun getItem(position: Int): News {
        return dataSource[position]
    }

    /**
     * Stays null until the owning fragment sets it in prepareView.
     */
    var onItemClick: ((News) -> Unit)? = null

}
