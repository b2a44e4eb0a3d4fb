/*
 * Declares the callbacks for a save-to-group screen that lists groups, sets the menu title color
 * and opens note or removal prompts.
 */
package vn.tormerel.app.ui

import vn.tormerel.app.models.LocationGroup

interface SaveToGroupView {
    fun updateLocationGroupList(locationGroupList: Array<LocationGroup>)
    fun updateMenuTitleColor(colorId: Int)
    fun openAddPlaceNoteScreen(locationGroup: LocationGroup?, note: String?)
    /**
     * Both arguments are nullable, so implementers must accept missing values.
     */
    fun showNotifyRemovePlaceFromGroup(id: String?, locationGroupItemView: LocationGroupItemView?)
}
