/*
 * Binds contests into list_item_contest rows with a title and an image, and reports row taps and
 * rules taps through two optional callbacks.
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
import pl.seldarel.shared.models.Contest

class ContestAdapter(private val context: Context, private val dataSource: List<Contest>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var onItemClick: ((Contest) -> Unit)? = null
    var onTermsClick: ((Contest) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_contest, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = dataSource[position]
        holder.itemView.findViewById<TextView>(R.id.contest_item_title).text = item.name
        holder.itemView.findViewById<ImageView>(R.id.contest_item_image).load(item.image)
        // Click listeners are set again on each bind, so a recycled row reports the contest it now
        // shows. The callbacks are read at tap time, so they may be assigned after binding, and a
        // null callback makes the tap do nothing.
        holder.itemView.setOnClickListener { onItemClick?.invoke(item) }
        holder.itemView.findViewById<TextView>(R.id.contest_item_rules).setOnClickListener { onTermsClick?.invoke(item) }
    }

    override fun getItemCount(): Int = dataSource.size
}
