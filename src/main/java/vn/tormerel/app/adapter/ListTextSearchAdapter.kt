/*
 * Shows search results as rows of place name and address, each with two tap targets. The direction
 * area calls directionCallback and the whole row calls placeDetailCallback, both with that row's
 * place. The list is held directly and replaced as a whole by update.
 */
package vn.tormerel.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import vn.tormerel.app.R
import vn.tormerel.app.models.Place

class ListTextSearchAdapter(
    private val context: Context,
    private val directionCallback: (Place) -> Unit,
    private val placeDetailCallback: (Place) -> Unit,
    private var items : ArrayList<Place>
) : RecyclerView.Adapter<ListTextSearchAdapter.SearchPlaceViewHolder>(){

    override fun onBindViewHolder(holder: SearchPlaceViewHolder, pos: Int) {
        items[pos].let{
            holder.bind(it, directionCallback, placeDetailCallback)
        }
    }

    fun update(placeResultList: ArrayList<Place>) {
        // The passed list is kept by reference, not copied, and every row is rebound.
        items = placeResultList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchPlaceViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_list_search, parent, false)
        return SearchPlaceViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    class SearchPlaceViewHolder(view: View): RecyclerView.ViewHolder(view){
        /**
         * Views are looked up as nullable, so a layout lacking one of these ids skips that part of
         * binding instead of failing.
         */
        private val directionLayout :RelativeLayout? = itemView.findViewById(R.id.directionLayout)
        private val name : TextView? = itemView.findViewById(R.id.namePlace)
        private val address : TextView? = itemView.findViewById(R.id.addressPlace)

        fun bind(
            searchPlace: Place,
            directionCallback: (Place) -> Unit,
            placeDetailCallback: (Place) -> Unit
        ){
            // Listeners are set again on each bind, so a recycled row calls back with its current
            // place and not the one it showed before.
            directionLayout?.setOnClickListener{
                directionCallback(searchPlace)
            }
            name?.text = searchPlace.name
            address?.text = searchPlace.address
            itemView.setOnClickListener{
                placeDetailCallback(searchPlace)
            }
        }
    }
}
