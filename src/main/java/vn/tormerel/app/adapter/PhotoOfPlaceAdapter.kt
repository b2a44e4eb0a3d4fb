/*
 * Shows the photos of one place as rows. The rows hold a place and a parent position, and each row
 * gets the presenter when its holder is created. Every bind hands the parent position, the current
 * place and that row's photo to the holder's onBind.
 */
package vn.tormerel.app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import vn.tormerel.app.R
import vn.tormerel.app.adapter.holders.PhotoOfPlaceViewHolder
import vn.tormerel.app.models.PhotoDetail
import vn.tormerel.app.models.Place
import vn.tormerel.app.presenters.PlacePhotoPresenter

class PhotoOfPlaceAdapter(
    private val photos: MutableList<PhotoDetail>,
    private val presenter: PlacePhotoPresenter,
) :
    RecyclerView.Adapter<PhotoOfPlaceViewHolder>() {
    /**
     * Stays null until updatePlace is called. updatePlace does not notify, so rows already on
     * screen keep the old place until they are bound again.
     */
    private var place: Place? = null
    /**
     * Stays NO_POSITION until setParentPosition is called. Every row receives it on bind.
     */
    private var parentPosition: Int = RecyclerView.NO_POSITION
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoOfPlaceViewHolder {
        val itemView =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.photo_of_place_item, parent, false)
        return PhotoOfPlaceViewHolder(itemView, presenter)
    }

    override fun getItemCount(): Int {
        return photos.size
    }

    /**
     * Clears and refills the same MutableList the constructor received, so the caller's list
     * changes too. notifyDataSetChanged then redraws every row.
     */
    fun updatePhotos(photos: Array<PhotoDetail>) {
        this.photos.clear()
        this.photos.addAll(photos)
        notifyDataSetChanged()
    }

    fun setParentPosition(pos: Int) {
        parentPosition = pos
        notifyDataSetChanged()
    }

    fun updatePlace(place: Place) {
        this.place = place
    }

    override fun onBindViewHolder(holder: PhotoOfPlaceViewHolder, position: Int) {
        val photoDetail = photos[position]
        holder.onBind(parentPosition, place, photoDetail)
    }
}
