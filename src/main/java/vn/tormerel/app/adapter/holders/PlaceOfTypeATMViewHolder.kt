/*
 * Binds one ATM row in a list of places of a type. The presenter pushes the name, type, address,
 * distance and the Place itself through the PlaceOfTypeItemView methods, and the holder keeps that
 * Place to hand back on taps. A tap on the direction button and a tap on the whole row each go to
 * the presenter, and the row tap also carries the adapter position read at tap time.
 */
package vn.tormerel.app.adapter.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import vn.tormerel.app.R
import vn.tormerel.app.models.Place
import vn.tormerel.app.presenters.PlaceOfTypeItemView
import vn.tormerel.app.presenters.PlaceOfTypePresenter

class PlaceOfTypeATMViewHolder(
    view: View,
    val presenter: PlaceOfTypePresenter,
) : RecyclerView.ViewHolder(view), PlaceOfTypeItemView {
    /**
     * Stays null until updatePlace runs, so the let blocks below drop any tap that comes before
     * binding.
     */
    private var place: Place? = null

    private val placeNameTextView = itemView.findViewById<TextView>(R.id.atmPlaceName)
    private val placeTypeTextView = itemView.findViewById<TextView>(R.id.atmPlaceTypes)
    private val distanceTextView = itemView.findViewById<TextView>(R.id.atmDistance)
    private val placeAddressTextView = itemView.findViewById<TextView>(R.id.atmPlaceAddress)
    private val directionButton = itemView.findViewById<ConstraintLayout>(R.id.atmDirectionButton)

    init {
        directionButton.setOnClickListener {
            place?.let {
                presenter.onDirectionButtonClicked(it)
            }
        }
        itemView.setOnClickListener {
            place?.let {
                presenter.onPlaceOfTypeClickedAtPosition(bindingAdapterPosition, it)
            }
        }
    }
    override fun updatePlaceName(name: String) {
        placeNameTextView.text = name
    }

    override fun updatePlace(place: Place) {
        this.place = place
    }

    override fun updatePlaceType(type: String) {
        placeTypeTextView.text = type
    }

    /**
     * GONE also frees the space the text took in the layout.
     */
    override fun hideDistanceText() {
        distanceTextView?.visibility = View.GONE
    }

    override fun updateAddress(address: String) {
        placeAddressTextView?.text = address
    }

    override fun updateDistance(distance: String) {
        distanceTextView.text = distance
        // Set back to VISIBLE because a recycled holder may still carry GONE from hideDistanceText
        // on an earlier row.
        distanceTextView.visibility = View.VISIBLE
    }

    companion object {
        fun create(
            parent: ViewGroup,
            presenter: PlaceOfTypePresenter
        ): PlaceOfTypeATMViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.place_of_type_atm_item_view, parent, false)
            return PlaceOfTypeATMViewHolder(view, presenter)
        }
    }
}
