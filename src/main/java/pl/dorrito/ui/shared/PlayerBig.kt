/*
 * Fragment whose view is just the inflated big player layout, created with attachToRoot false so
 * the fragment manager adds it to the container itself.
 */
package pl.dorrito.ui.shared

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import pl.dorrito.R

class PlayerBig : Fragment() {

    lateinit var titleTextView: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_player_big, container, false)
    }

}
