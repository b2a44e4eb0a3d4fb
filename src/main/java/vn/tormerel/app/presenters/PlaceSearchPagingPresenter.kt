/*
 * Fills a PlaceSearchPagingViewHolder row from a Place in the search results and hands a tapped
 * place back to the search screen. The screen is held through a weak reference, so a tap after it
 * is gone does nothing.
 */
package vn.tormerel.app.presenters

import java.lang.ref.WeakReference

import vn.tormerel.app.R
import vn.tormerel.app.adapter.holders.PlaceSearchPagingViewHolder
import vn.tormerel.app.models.Place
import vn.tormerel.app.ui.SearchView

class PlaceSearchPagingPresenter(private val searchViewWeakReference: WeakReference<SearchView>) {

    /**
     * A missing name or address is shown as empty text.
     */
    fun onBindPlaceAtPosition(holder: PlaceSearchPagingViewHolder, place: Place) {
        updateImage(place, holder)
        updateName(place, holder)
        updateAddress(place, holder)
        holder.updatePlace(place)
    }

    private fun updateAddress(place: Place, holder: PlaceSearchPagingViewHolder) {
        holder.updateAddress(place.address ?: "")
    }

    private fun updateName(place: Place, holder: PlaceSearchPagingViewHolder) {
        holder.updateName(place.name ?: "")
    }

    /**
     * Every row gets the same marker icon, whatever the place.
     */
    private fun updateImage(place: Place, holder: PlaceSearchPagingViewHolder) {
        place.objectId
        holder.updateImage(R.mipmap.icons8_marker)
    }

    fun onPlaceItemClick(place: Place) {
        searchViewWeakReference.get()?.returnResult(place)
    }
}
