/*
 * Declares what one place row in a group detail list must show: the name, types, distance, note
 * and images, each with its own show or hide switch.
 */
package vn.tormerel.app.ui

import vn.tormerel.app.models.PhotoDetail
import vn.tormerel.app.models.Place

interface GroupDetailItemView {
    fun updatePlaceTypes(placeType: String)
    fun updateDistance(distance: String)

    fun updatePlaceNote(note: String)
    fun showPlaceNoteLayout(show: Boolean)
    fun showPlaceNoteHint(show: Boolean)
    fun showDistanceView(isShow: Boolean)
    /**
     * Members whose body is Unit are optional, so implementers override them only where a row
     * needs them.
     */
    fun showPlaceTypesView(isShow: Boolean) = Unit

    fun updatePlace(place: Place) = Unit
    fun setParentPosition() = Unit
    fun updatePlaceName(locationName: String)
    fun loadImage(photos: Array<PhotoDetail>?) = Unit
}
