/*
 * Declares the actions a discovery screen handles: searching places by type, moving to or routing
 * to a place, saving it, and opening image or type screens.
 */
package vn.tormerel.app.ui

import vn.tormerel.app.models.PhotoDetail
import vn.tormerel.app.models.Place

interface DiscoveryView {
    /**
     * isSearchType defaults to false, so callers may pass only the text and the type.
     */
    fun searchPlaceByType(textSearch: String, type: String, isSearchType: Boolean = false)
    fun flyToPlaceOfType(place: Place)
    fun onPlaceOfTypeDirectionButtonClick(place: Place)
    fun onSaveButtonClicked(place: Place, adapterPosition: Int)
    fun openImageSliderScreen(placeImages: Array<PhotoDetail>, position: Int)
    fun goToMoreTypeScreen()
}
