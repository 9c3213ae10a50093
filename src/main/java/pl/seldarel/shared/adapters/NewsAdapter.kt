/*
 * Binds news items into list_item_news rows with a title, a formatted publication date, a
 * read-more label and an image. A row tap goes to the callback given through setOnItemClick.
 */
package pl.seldarel.shared.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import pl.seldarel.shared.R
import pl.seldarel.shared.models.News

class NewsAdapter(private val context: Context, private val dataSource: List<News>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var onItemClick: ((News) -> Unit)? = null

    fun setOnItemClick(action: (News) -> Unit) {
        onItemClick = action
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_news, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = dataSource[position]
        holder.itemView.findViewById<TextView>(R.id.news_item_title).text = item.name
        // A publication date that does not parse shows as an empty label.
        holder.itemView.findViewById<TextView>(R.id.news_item_date).text = item.publicationDateString()
        holder.itemView.findViewById<TextView>(R.id.news_item_read).text = context.getString(R.string.read_more)
        holder.itemView.findViewById<ImageView>(R.id.news_item_image).load(item.image)
        // Set on every bind, so a recycled row hands back the news item it now shows. With no
        // callback set, taps do nothing.
        holder.itemView.setOnClickListener { onItemClick?.invoke(item) }
    }

    override fun getItemCount(): Int = dataSource.size
}
