/*
 * Declares the callbacks a category list screen handles; onCheckedChange has an empty default, so
 * implementers may leave it out.
 */
package vn.tormerel.app.ui

import vn.tormerel.app.models.PlaceTypeOnline

interface CategoryListView {
    fun onCheckedChange() = Unit
    fun updateCategoryListFiltered(categoryListFiltered: Array<PlaceTypeOnline>)
    fun onPlaceTypeClicked(placeTypeOnline: PlaceTypeOnline)
}
