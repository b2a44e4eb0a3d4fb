/*
 * Binds a search result row. The icon, name and address are each set by their own call, and
 * updatePlace stores the place that a tap on the row hands to the presenter's onPlaceItemClick.
 * Taps do nothing until updatePlace has run.
 */
package vn.tormerel.app.adapter.holders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import vn.tormerel.app.R
import vn.tormerel.app.models.Place
import vn.tormerel.app.presenters.PlaceSearchPagingPresenter

class PlaceSearchPagingViewHolder(view: View, private val placeSearchPresenter: PlaceSearchPagingPresenter) : RecyclerView.ViewHolder(view) {

    private val iconImageView = itemView.findViewById<ImageView>(R.id.typeIcon)

    private val placeNameTextView: TextView = itemView.findViewById(R.id.name)
    private val placeAddressTextView: TextView = itemView.findViewById(R.id.address)
    private var place: Place? = null

    init {
        itemView.setOnClickListener {
            // The place is read at tap time, so a recycled row reports its current place.
            place?.let { safePlace ->
                placeSearchPresenter.onPlaceItemClick(safePlace)
            }
        }
    }

    fun updateImage(srcId: Int) {
        // The resource is set as the background, not as the image content.
        iconImageView.setBackgroundResource(srcId)
    }

    fun updateAddress(placeAddress: String) {
        placeAddressTextView.text = placeAddress
    }

    fun updateName(placeName: String) {
        placeNameTextView.text = placeName
    }

    fun updatePlace(place: Place) {
        this.place = place
    }
}
