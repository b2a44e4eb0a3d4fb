/*
 * Binds one row without a photo in a list of places of a type. The presenter feeds it through the
 * same PlaceOfTypeItemView calls as the ATM row, plus updateIcon for the saved state. The Place
 * handed in by updatePlace is kept, so taps on the save button or on the row can pass it back to
 * the presenter together with the adapter position read at tap time.
 */
package vn.tormerel.app.adapter.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import vn.tormerel.app.R
import vn.tormerel.app.models.Place
import vn.tormerel.app.presenters.PlaceOfTypeItemView
import vn.tormerel.app.presenters.PlaceOfTypePresenter

class PlaceOfTypeNoPhotoViewHolder(
    view: View,
    val presenter: PlaceOfTypePresenter,
) : RecyclerView.ViewHolder(view), PlaceOfTypeItemView {
    /**
     * Null until updatePlace is called, and both click listeners do nothing while it is null.
     */
    private var place: Place? = null

    private val placeNameTextView = itemView.findViewById<TextView>(R.id.noPhotoPlaceName)
    private val placeTypeTextView = itemView.findViewById<TextView>(R.id.noPhotoPlaceTypes)
    private val distanceTextView = itemView.findViewById<TextView>(R.id.noPhotoDistance)
    private val savePlaceButton = itemView.findViewById<ConstraintLayout>(R.id.noPhotoSaveButton)
    private val saveIcon = itemView.findViewById<ImageView>(R.id.noPhotoSaveIcon)

    init {
        // The holder only reports the tap and does not change its own look; the button changes
        // only when updateIcon is called.
        savePlaceButton.setOnClickListener {
            place?.let {
                presenter.onSaveButtonClickedAtPosition(bindingAdapterPosition, it)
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

    override fun hideDistanceText() {
        distanceTextView?.visibility = View.GONE
    }

    /**
     * Both branches set the background and the icon, so a recycled row never mixes the two looks.
     * Saved gives a blue circle with a white icon, and unsaved gives a stroked white circle with a
     * yellow icon.
     */
    override fun updateIcon(isSaved: Boolean) {
        if (isSaved) {
            savePlaceButton.background =
                itemView.context.getDrawable(R.drawable.circle_blue_background)
            saveIcon?.setImageResource(R.drawable.ic_save_white_16dp)
        } else {
            savePlaceButton.background =
                itemView.context.getDrawable(R.drawable.white_circle_background_with_stroke)
            saveIcon?.setImageResource(R.drawable.ic_save_yellow_16dp)
        }
    }

    override fun updateDistance(distance: String) {
        distanceTextView.text = distance
        distanceTextView.visibility = View.VISIBLE
    }

    companion object {
        fun create(
            parent: ViewGroup,
            presenter: PlaceOfTypePresenter
        ): PlaceOfTypeNoPhotoViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.place_of_type_no_photo_item_view, parent, false)
            return PlaceOfTypeNoPhotoViewHolder(view, presenter)
        }
    }
}
