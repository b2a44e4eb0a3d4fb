/*
 * Row view contract for a place-type list; the address, icon and parent-position updates have
 * empty default bodies, so implementers may leave them out.
 */
package vn.tormerel.app.presenters

import vn.tormerel.app.models.Place

interface PlaceOfTypeItemView {
    fun updatePlaceName(name: String)
    fun updateAddress(address: String){}
    fun updatePlace(place: Place)
    fun updateIcon(saved: Boolean){}
    fun updateDistance(distanceFormat: String)
    fun hideDistanceText()
    fun updatePlaceType(type: String)
    fun setParentPosition(){}
}
