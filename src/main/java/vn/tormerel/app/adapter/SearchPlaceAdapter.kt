/*
 * Lists place search results and can show a footer row for further action. The adapter keeps the
 * result list, picks a view type by position, inflates a place row or a footer, and wires clicks
 * to the place listener or the footer listener. update swaps in a new list and redraws everything.
 */
package vn.tormerel.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import vn.tormerel.app.R
import vn.tormerel.app.models.Place

class SearchPlaceAdapter (private val context: Context, private val listener: (Place) -> Unit,
                          private val footerListener: () -> Unit, private var items:ArrayList<Place>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder> () {
    /**
     * View type values returned by getItemViewType and matched in onCreateViewHolder.
     */
    private val itemType = 1
    private val footerType = 2

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        // A place is bound only when the position lies inside the list and the holder is a place
        // row; otherwise a footer holder gets the footer listener.
        if (items.size > 0 && pos < items.size && holder is SearchPlaceViewHolder) {
            val place = items[pos]
            holder.bind(place, listener)
        } else if (holder is FooterPlaceViewHolder) {
            holder.bind(footerListener)
        }
    }

    fun update(placeResultList:ArrayList<Place>) {
        // Keeps the reference passed in, so later changes to that list show up here after the next
        // notify.
        items = placeResultList
        notifyDataSetChanged()
    }

    class SearchPlaceViewHolder(view: View):RecyclerView.ViewHolder(view) {
        /**
         * Each view is looked up once per holder and may be null; the ?. calls skip any view the
         * layout lacks.
         */
        private val icon:ImageView? = itemView.findViewById(R.id.typeIcon)
        private val name: TextView? = itemView.findViewById(R.id.placeName)
        private val address: TextView? = itemView.findViewById(R.id.placeAddress)

        fun bind(searchPlace:Place, listener: (Place) -> Unit) {
            // A place with an objectId gets the company icon; one without gets the marker icon.
            if (searchPlace.objectId != null) {
                icon?.setBackgroundResource(R.mipmap.icons8_company)
            } else {
                icon?.setBackgroundResource(R.mipmap.icons8_marker)
            }
            name?.text = searchPlace.name
            address?.text = searchPlace.address
            // The listener is set again on each bind, so a recycled row reports the place it was
            // last bound to.
            itemView.setOnClickListener { listener(searchPlace) }
        }
    }

    class FooterPlaceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(footerListener: () -> Unit) {
            // Looks up the footer view on every bind and replaces its click listener.
            itemView.findViewById<LinearLayout>(R.id.footerView).setOnClickListener { footerListener() }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Any position at or past the end of items is a footer; for example with 5 items, position
        // 5 returns footerType.
        if (position >= items.size) {
            return footerType
        }
        return itemType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any type other than footerType inflates a place row.
        return when (viewType) {
            footerType -> {
                val view = LayoutInflater.from(context).inflate(R.layout.footer_place_view, parent, false)
                FooterPlaceViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.item_search_place, parent, false)
                SearchPlaceViewHolder(view)
            }
        }
    }

    override fun getItemCount(): Int {
        // Counts only the places, with no extra slot added for the footer.
        return items.size
    }
}
