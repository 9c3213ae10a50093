/*
 * Downloads the hit list when the view is created, numbers every item by rank and shows the first
 * twenty in a RecyclerView. Once a response body arrives, prepareView builds the adapter and an
 * ItemTouchHelper that turns a left or right swipe on a row into a vote, drawing an orange
 * background with up and down icons on non-banner rows. Votes are kept in the activity's private
 * preferences, keyed by hit list id plus song id, so a song counts once per list. On the first
 * visit an animated hint slides the top row to show that rows can be swiped.
 */
package pl.dorrito.ui.toplist

import android.content.Context
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator
import pl.seldarel.shared.extensions.runOnUiThread
import pl.seldarel.shared.models.HitList
import pl.seldarel.shared.models.HitListItem
import pl.seldarel.shared.network.EskaApiClient
import pl.dorrito.R
import pl.dorrito.ui.MainMenuFragment
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ToplistFragment : MainMenuFragment() {

    lateinit var viewAdapter: RecyclerView.Adapter<out RecyclerView.ViewHolder>
    /**
     * Typed as Any so the list can hold rows other than songs; voteAction ignores any entry that
     * is not a HitListItem.
     */
    private val dataSource: MutableList<Any> = mutableListOf()
    private lateinit var listView: RecyclerView
    /**
     * Set only in onResponse, so saveVote and checkIsVoted must not run before prepareView.
     */
    private lateinit var hitList: HitList

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // The progress bar stays up until the download callback hides it, on success or failure
        // alike.
        myView = inflater.inflate(R.layout.fragment_toplist, container, false)
        showProgressBar()
        downloadHitList()
        return myView
    }

    private fun downloadHitList() {
        EskaApiClient.INSTANCE.getHitList().enqueue(object : Callback<HitList> {
            override fun onResponse(call: Call<HitList>, response: Response<HitList>) {
                hideProgressBar()
                // A null body leaves hitList unset and the view without an adapter; only the
                // progress bar is hidden.
                response.body()?.let {
                    hitList = it
                    prepareView()
                }
            }

            override fun onFailure(call: Call<HitList>, t: Throwable) {
                hideProgressBar()
            }
        })
    }

    override fun onDestroyView() {
        // Hides the bar if the view goes away while the request is still pending.
        hideProgressBar()
        super.onDestroyView()
    }

    private fun prepareDataSource() {
        // Ranks are 1-based and cover the whole list before the cut to twenty: the first item gets
        // 1 and the twentieth gets 20.
        this.hitList.items.forEachIndexed { index, hitListItem ->
            hitListItem.position = index + 1
        }
        // addAll never clears the list first, so a second call would append the same items again.
        this.dataSource.addAll(this.hitList.items.take(20))
    }


    fun prepareView() {

        prepareDataSource()

        val listView: RecyclerView = myView.findViewById(R.id.topListView)
        viewAdapter = ToplistAdapter(myView.context, this.dataSource)

        listView.adapter = viewAdapter
        // The field must be set here, because onboarding reads it on the next line.
        this.listView = listView

        if (myApplication.administrator.isFirstShowToplistFragment()) {
            onboarding()
        }


        val simpleItemTouchCallback = object :
            ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT or ItemTouchHelper.LEFT) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Dragging is turned off (drag flags are 0), so rows are never reordered.
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                // Both directions cast the same vote, since direction is ignored. The swiped row
                // stays off-screen until voteAction's delayed notifyItemChanged rebinds it.
                voteAction(viewHolder.adapterPosition)
            }


            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {

                // Banner rows can still be swiped, but they get no background or icons.
                val isBanner = viewHolder is ToplistAdapter.BannerViewHolder

                if (!isBanner) {
                    RecyclerViewSwipeDecorator.Builder(
                        c, recyclerView, viewHolder, dX, dY,
                        actionState, isCurrentlyActive
                    )
                        .addBackgroundColor(
                            ContextCompat.getColor(
                                this@ToplistFragment.myView.context,
                                R.color.eskaOrange
                            )
                        )
                        .addSwipeRightActionIcon(R.drawable.ic_upvote)
                        .addSwipeLeftActionIcon(R.drawable.ic_downvote)
                        .setIconHorizontalMargin(
                            TypedValue.COMPLEX_UNIT_DIP, 32)
                        .create()
                        .decorate()
                }



                // super moves the row by dX; the decoration is drawn first so it sits beneath the
                // row.
                super.onChildDraw(
                    c,
                    recyclerView,
                    viewHolder,
                    dX,
                    dY,
                    actionState,
                    isCurrentlyActive
                )
            }


        }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(listView)
    }

    private fun onboarding() {
        // A pre-draw listener runs after layout, when the first row exists as a child view.
        listView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Run the hint only once
                listView.viewTreeObserver.removeOnPreDrawListener(this)

                /*Slide a list item right and left to show that it can be swiped to vote*/
                val firstItemVisible = listView.getChildAt(0)
                val slideDistance = 600f
                showCustomToastAtTop(context!!.getString(R.string.vote_info))

                // An empty hit list has no row to slide; the hint is shown all the same.
                val rowView = firstItemVisible?.findViewById<RelativeLayout>(R.id.hitlist_main_view) ?: return true
                // Three chained moves: right 600 px over 600 ms after a 500 ms delay, left to -600
                // px over 1200 ms, then back to 0 over 600 ms, about 2.9 s in all.
                rowView.animate()
                    .translationX(slideDistance)
                    .setDuration(600)
                    .setStartDelay(500)
                    .withEndAction {
                        rowView.animate()
                            .translationX(-slideDistance)
                            .setDuration(1200)
                            .setStartDelay(0)
                            .withEndAction {
                                rowView.animate()
                                    .translationX(0.0f)
                                    .setDuration(600)
                                    .setStartDelay(0)
                                    .start()
                            }
                            .start()
                    }
                    .start()

                // Returning true lets the current frame draw.
                return true

            }
        })
    }

    private fun voteAction(position: Int) {
        // position indexes dataSource directly, which matches the adapter's row order.
        val item = dataSource[position]
        if (item !is HitListItem) { return }

        // checkIsVoted gives 1 only after a stored vote, and 0 when there is none or no activity
        // is attached.
        if (checkIsVoted(item.song.id) ==1 ) { //Already added your vote for this item
            context?.getString(R.string.vote_already_voted)?.let { showCustomToast(it) }
        } else {

            saveVote(item.song.id)
            context?.getString(R.string.vote_thank_for_vote)?.let { showCustomToast(it) }

        }

        // The row is rebound 700 ms later for both new and repeated votes, bringing the swiped row
        // back into view.
        val handler = Handler()
        handler.postDelayed({
            runOnUiThread {
                this.viewAdapter.notifyItemChanged(position)
            }
        }, 700)

    }

    private fun saveVote(id: String) {
        // The key is the hit list id followed by the song id, so a vote belongs to one list.
        val key = hitList.id + id
        // Without an activity the vote is not stored; commit writes synchronously.
        val preferences = activity?.getPreferences(Context.MODE_PRIVATE) ?: return
        with(preferences.edit()) {
            putInt(key, 1)
            commit()
        }
    }

    private fun checkIsVoted(id: String): Int {
        val key = hitList.id + id
        val preferences = activity?.getPreferences(Context.MODE_PRIVATE) ?: return 0
        return preferences.getInt(key,0)
    }

}
