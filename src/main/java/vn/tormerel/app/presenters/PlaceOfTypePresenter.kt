/*
 * Binds a Place into a PlaceOfTypeItemView row and forwards the row's clicks to the discovery
 * screen. The caller sets the type filter and the user's location through updateType and
 * updateMyLocation before binding, because updatePlaceType and updateDistance read them on every
 * bind. The screen is held through a weak reference, so clicks that arrive after it is gone are
 * dropped.
 */
package vn.tormerel.app.presenters

import java.lang.ref.WeakReference

import vn.tormerel.app.AppData
import vn.tormerel.app.models.Place
import vn.tormerel.app.models.PlaceTypeOnline
import vn.tormerel.app.models.toLocationCoordinate
import vn.tormerel.app.ui.DiscoveryView
import vn.tormerel.app.utils.MapUtils
import vn.tormerel.types.MFLocationCoordinate

class PlaceOfTypePresenter(
    private val discoveryViewWeakReference: WeakReference<DiscoveryView>
): PlacePhotoPresenter {

    /**
     * Empty means no filter, and updatePlaceType then labels each row from the place's own first
     * type.
     */
    private var type = ""
    private var myLocation: MFLocationCoordinate? = null

    fun updateType(type: String) {
        this.type = type
    }

    fun updateMyLocation(location: MFLocationCoordinate?) {
        this.myLocation = location
    }

    /**
     * Each bind rewrites every field of the row from this place and the presenter's current type
     * and location.
     */
    fun onBindPlaceOfTypeAtPosition(position: Int, holder: PlaceOfTypeItemView, place: Place) {
        updatePlaceName(place, holder)
        updatePlaceAddress(place, holder)
        updatePlaceType(place, holder)
        updateDistance(place, holder)
        updateIcon(place, holder)
        updateParentPosition(position, holder)
        holder.updatePlace(place)
    }

    private fun updatePlaceName(place: Place, holder: PlaceOfTypeItemView) {
        holder.updatePlaceName(place.name ?: "")
    }

    private fun updatePlaceAddress(place: Place, holder: PlaceOfTypeItemView) {
        holder.updateAddress(place.address ?: "")
    }

    private fun updateDistance(place: Place, holder: PlaceOfTypeItemView) {
        val location = place.location?.toLocationCoordinate()
        // Distance is shown only when both the place and the user have coordinates; otherwise the
        // distance text is hidden rather than left as it was.
        if (location != null && myLocation != null) {
            val distance = location.distance(myLocation!!)
            holder.updateDistance(MapUtils.formatDistance(distance))
        } else {
            holder.hideDistanceText()
        }
    }

    private fun updateIcon(place: Place, holder: PlaceOfTypeItemView) {
        // A place without an id leaves the icon as it was.
        place.id?.let {
            val groupIds = AppData.getGroupIds(it)
            // A place is marked when it belongs to at least one group.
            val isMarked = groupIds.isNotEmpty()
            holder.updateIcon(isMarked)
        }
    }

    private fun updatePlaceType(place: Place, holder: PlaceOfTypeItemView) {
        val placeTypeOnline: PlaceTypeOnline?
        if (type.isNotEmpty()) {
            placeTypeOnline = AppData.getPlaceTypeOnline(type)
        } else {
            val placeType = place.types?.getOrNull(0) ?: ""
            placeTypeOnline = AppData.getPlaceTypeOnline(placeType)
        }
        // If the lookup finds nothing, the raw filter type is shown, so in the fallback case the
        // label is empty.
        holder.updatePlaceType(placeTypeOnline?.name ?: type)

    }

    /**
     * The position is not used here; the view moves the map to the place itself.
     */
    override fun onPlaceOfTypeClickedAtPosition(position: Int, place: Place) {
        discoveryViewWeakReference.get()?.flyToPlaceOfType(place)
    }

    fun onDirectionButtonClicked(place: Place) {
        discoveryViewWeakReference.get()?.onPlaceOfTypeDirectionButtonClick(place)
    }

    fun onSaveButtonClickedAtPosition(adapterPosition: Int, place: Place) {
        discoveryViewWeakReference.get()?.onSaveButtonClicked(place, adapterPosition)
    }

    private fun updateParentPosition(pos: Int, holder: PlaceOfTypeItemView) {
        holder.setParentPosition()
    }
}
