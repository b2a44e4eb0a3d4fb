/*
 * Declares the callbacks for the saved list screen: refreshing groups, showing or hiding one group
 * on the map, editing, deleting and opening groups, and reporting errors.
 */
package vn.tormerel.app.ui

import vn.tormerel.app.models.LocationGroup
import vn.tormerel.app.models.TokenInfo

interface SavedListView {
    val tokenInfo: TokenInfo?
    fun updateAppData(myListLocation: Array<LocationGroup>)
    fun updateLocationGroupList(myListLocation: Array<LocationGroup>)
    fun showListOnMap(locationGroup: LocationGroup)
    fun hideListOnMap()
    /**
     * Error callbacks get the code and the message separately; the message may be null.
     */
    fun onAddGroupNameError(code: String, message: String?)
    /**
     * Edit and delete both take the list position, so the implementer can update that row in
     * place.
     */
    fun openEditLocationGroup(position: Int, locationGroup: LocationGroup)
    fun onDeleteLocationGroupError(code: String, message: String?)
    fun deleteLocationGroupAtPosition(position: Int)
    fun openGroupDetail(locationGroup: LocationGroup)
}
