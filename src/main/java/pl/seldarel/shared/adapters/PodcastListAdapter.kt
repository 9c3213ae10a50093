/*
 * Binds each show's title and image into a row and sends a row tap to the callback set through
 * setOnItemClick, read at tap time.
 */
package pl.seldarel.shared.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import pl.seldarel.shared.R
import pl.seldarel.shared.models.spreaker.Show

/**
 * The app's shows, one row each, in the played-song row layout.
 */
class PodcastListAdapter(private val context: Context, private val dataSource: List<Show>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var onItemClick: ((Show) -> Unit)? = null

    fun setOnItemClick(action: (Show) -> Unit) {
        onItemClick = action
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_played, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = dataSource[position]
        holder.itemView.findViewById<TextView>(R.id.radio_item_played_title).text = item.title
        // The played-song layout has an artist line and a play button that a show has no use for.
        // So on every bind the artist is emptied and the button hidden.
        holder.itemView.findViewById<TextView>(R.id.radio_item_played_artist).text = ""
        holder.itemView.findViewById<ImageView>(R.id.radio_item_played_cover).load(item.image)
        holder.itemView.findViewById<View>(R.id.radio_item_played_play_button).visibility = View.GONE
        // Set per bind, so a recycled row reports the show it now displays.
        holder.itemView.setOnClickListener { onItemClick?.invoke(item) }
    }

    override fun getItemCount(): Int = dataSource.size
}
