/*
 * Declares the row-click callback that PlaceOfTypePresenter implements for place rows.
 */
package vn.tormerel.app.presenters

import vn.tormerel.app.models.Place

interface PlacePhotoPresenter {
    fun onPlaceOfTypeClickedAtPosition(position: Int, place: Place)
}
