/*
 * Declares what one saved group row shows: an icon resource, the group name and the place count.
 */
package vn.tormerel.app.ui

interface SavedItemView {
    fun updateIcon(drawableResource: Int)
    fun updateGroupName(groupName: String)
    fun updateNumberOfPlaces(numOfPlaces: Int)
}
