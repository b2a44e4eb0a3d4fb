/*
 * Shows a place row whose photos scroll in a nested horizontal list, and sends taps on the row and
 * its save button to the presenter, as the single-photo row does. The init block sets up the
 * nested list once with a PhotoOfPlaceAdapter that shares the presenter, and with a recycled view
 * pool passed in from create. updatePlace stores the place and passes both the place and its
 * photos to the nested adapter. setParentPosition passes this row's adapter position down to that
 * adapter.
 */
package vn.tormerel.app.adapter.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import vn.tormerel.app.R
import vn.tormerel.app.adapter.PhotoOfPlaceAdapter
import vn.tormerel.app.models.PhotoDetail
import vn.tormerel.app.models.Place
import vn.tormerel.app.presenters.PlaceOfTypeItemView
import vn.tormerel.app.presenters.PlaceOfTypePresenter

class PlaceOfTypeViewHolder(view: View,
                            val presenter: PlaceOfTypePresenter,
                            viewPool: RecyclerView.RecycledViewPool) : RecyclerView.ViewHolder(view), PlaceOfTypeItemView {

    private val placeNameTextView: TextView = itemView.findViewById(R.id.name)
    private val placeTypeTextView: TextView = itemView.findViewById(R.id.placeTypes)
    private val distanceTextView = itemView.findViewById<TextView>(R.id.distance)
    private val savePlaceButton: ConstraintLayout = itemView.findViewById(R.id.savePlaceButton)
    private val saveIcon: ImageView? = itemView.findViewById(R.id.savePlaceIcon)
    /**
     * Nullable because the layout may not hold this view. Every use goes through a safe call.
     */
    private val photoList: RecyclerView? = itemView.findViewById(R.id.placeImagesList)
    private var place: Place? = null

    init {
        photoList?.apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            adapter = PhotoOfPlaceAdapter(mutableListOf(), presenter)
            // The pool comes from create, so the photo strips of all rows that receive it draw
            // from one set of recycled views.
            setRecycledViewPool(viewPool)
        }

        savePlaceButton.setOnClickListener {
            // Read at click time because the holder is recycled. It may be NO_POSITION (-1) and is
            // passed on unchecked.
            val currentPosition = bindingAdapterPosition
            place?.let {
                presenter.onSaveButtonClickedAtPosition(currentPosition, it)
            }
        }

        itemView.setOnClickListener {
            val currentPosition = bindingAdapterPosition
            place?.let {
                presenter.onPlaceOfTypeClickedAtPosition(currentPosition, it)
            }
        }
    }

    override fun updatePlaceName(name: String) {
        placeNameTextView.text = name
    }

    override fun updatePlace(place: Place) {
        this.place = place
        (photoList?.adapter as? PhotoOfPlaceAdapter)?.updatePlace(place)
        // When photos is null the strip is emptied, so it never keeps the previous place's photos.
        updatePhotoList(place.photos ?: emptyArray())

    }

    override fun updatePlaceType(type: String) {
        placeTypeTextView.text = type
    }

    override fun hideDistanceText() {
        distanceTextView?.visibility = View.GONE
    }

    /**
     * Uses the position at call time. If this holder is not bound, the value passed is NO_POSITION
     * (-1).
     */
    override fun setParentPosition() {
        (photoList?.adapter as? PhotoOfPlaceAdapter)?.setParentPosition(bindingAdapterPosition)
    }

    private fun updatePhotoList(data: Array<PhotoDetail>) {
        // Returns early only when the nested list holds an adapter of some type other than
        // PhotoOfPlaceAdapter.
        if (photoList?.adapter != null && photoList.adapter !is PhotoOfPlaceAdapter) {
            return
        }
        (photoList?.adapter as PhotoOfPlaceAdapter).updatePhotos(data)
    }

    override fun updateIcon(isSaved: Boolean) {
        if (isSaved) {
            savePlaceButton.background = itemView.context.getDrawable(R.drawable.circle_blue_background)
            saveIcon?.setImageResource(R.drawable.ic_save_white_16dp)
        } else {
            savePlaceButton.background =
                itemView.context.getDrawable(R.drawable.white_circle_background_with_stroke)
            saveIcon?.setImageResource(R.drawable.ic_save_yellow_16dp)
        }
    }

    override fun updateDistance(distance: String) {
        distanceTextView.text = distance
        // Visibility is set back to VISIBLE because hideDistanceText may have hidden the view for
        // an earlier place in this recycled row.
        distanceTextView.visibility = View.VISIBLE
    }

    companion object {
        fun create(parent: ViewGroup,
                   presenter: PlaceOfTypePresenter,
                   viewPool: RecyclerView.RecycledViewPool): PlaceOfTypeViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.place_types_item, parent, false)
            return PlaceOfTypeViewHolder(view, presenter, viewPool)
        }
    }
}
