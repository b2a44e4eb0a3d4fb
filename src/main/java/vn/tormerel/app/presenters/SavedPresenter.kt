/*
 * Drives a saved-groups list: it holds the location groups, fills each row's name and place count,
 * and passes taps to the list view. It reaches that view through a weak reference and skips any
 * step once the view is gone. Adding and deleting go through PlaceGroupServicePresenter, after
 * which the updated list is pushed back to the view. Which group is on the map is remembered by
 * name only, so every group sharing that name counts as shown. Coroutines run in a main-dispatcher
 * scope whose job onDestroy cancels.
 */
package vn.tormerel.app.presenters

import java.lang.ref.WeakReference

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import vn.tormerel.app.AppData
import vn.tormerel.app.models.LocationGroup
import vn.tormerel.app.models.NewGroup
import vn.tormerel.app.networks.ApiCallback
import vn.tormerel.app.ui.SavedItemView
import vn.tormerel.app.ui.SavedListView

class SavedPresenter(
    private val placeGroupServicePresenter: PlaceGroupServicePresenter,
    private val savedListViewWeakReference: WeakReference<SavedListView>) {
    private val tag = "My List Location"
    /**
     * Rows are bound and taps handled from this list by position, so it must be filled through
     * updateLocationGroupList first.
     */
    private var locationGroupList: MutableList<LocationGroup> = mutableListOf()
    // Name of the group currently shown on the map; empty when none is shown
    private var placeNameOnMap: String = ""
    /**
     * Parent of every coroutine this presenter launches, so cancelling the scope in onDestroy
     * stops them all.
     */
    private val job: CompletableJob = Job()
    private val coroutineScope = CoroutineScope(Dispatchers.Main + job)

    fun onBindLocationGroupViewAtPosition(
        position: Int,
        savedItemView: SavedItemView) {
        // Nothing is bound while no groups are loaded.
        if (locationGroupList.isEmpty()) return
        val locationGroup = locationGroupList[position]
        this.updateGroupName(locationGroup, savedItemView)
        this.updateNumberOfPlaces(locationGroup, savedItemView)
    }

    private fun updateGroupName(
        locationGroup: LocationGroup,
        savedItemView: SavedItemView) {
        val groupName = locationGroup.name
        savedItemView.updateGroupName(groupName ?: "")
    }

    /**
     * Counts both kinds of entries, treating a null array as empty: 3 places and 2 location infos
     * give 5, and null places with 2 location infos give 2.
     */
    private fun updateNumberOfPlaces(locationGroup: LocationGroup, savedItemView: SavedItemView) {
        val placeInfosNonNull = locationGroup.places ?: arrayOf()
        val locationNonNull = locationGroup.locationInfos ?: arrayOf()
        val numberOfPlaces = placeInfosNonNull.size + locationNonNull.size
        savedItemView.updateNumberOfPlaces(numberOfPlaces)
    }

    fun getLocationGroupListSize(): Int {
        return locationGroupList.size
    }

    /**
     * Replaces the whole list; the elements are copied into the presenter's own list, so the
     * caller's array is not kept.
     */
    fun updateLocationGroupList(locationGroupList: Array<LocationGroup>) {
        this.locationGroupList.clear()
        this.locationGroupList.addAll(locationGroupList.asList())
    }

    fun openDetailLocationGroup(position: Int) {
        if (locationGroupList.isEmpty()) return
        val locationGroup = locationGroupList[position]
        savedListViewWeakReference.get()?.openGroupDetail(locationGroup)
    }

    /**
     * Passes the position along with the group so the view knows which row it edits.
     */
    fun openEditScreen(position: Int) {
        val savedListView = savedListViewWeakReference.get()
        val locationGroup = locationGroupList[position]
        savedListView?.openEditLocationGroup(position, locationGroup)
    }

    /**
     * Only hands the request to the view; the request to the server is made in
     * deleteLocationGroupAtPosition.
     */
    fun deleteLocationGroup(position: Int) {
        val savedListView = savedListViewWeakReference.get()
        savedListView?.deleteLocationGroupAtPosition(position)
    }

    fun deleteLocationGroupAtPosition(position: Int) {
        if (locationGroupList.isEmpty()) return
        val locationGroupToBeDeleted = locationGroupList[position]
        // A group without an id, or a view that is already gone, makes the whole delete do
        // nothing.
        locationGroupToBeDeleted.id?.let { groupId ->
            val savedListView = savedListViewWeakReference.get()
            savedListView?.let {
                // If the group being deleted is the one on the map, the map is cleared before the
                // request is sent, so it stays hidden even when the delete then fails.
                if (isShow(locationGroupToBeDeleted.name.orEmpty())) {
                    placeNameOnMap = ""
                    it.hideListOnMap()
                }
                val tokenInfo = savedListView.tokenInfo
                placeGroupServicePresenter.deleteLocationGroup(
                    tokenInfo, groupId, object : ApiCallback<LocationGroup> {
                        override fun onSuccess(data: LocationGroup?, message: String?) {
                            // A success with null data leaves the list and the view untouched.
                            data?.let {
                                val savedListView = savedListViewWeakReference.get()
                                // The shared AppData removal is launched from the pool and runs
                                // on the main thread; the list and view updates stay on the
                                // callback's thread.
                                coroutineScope.launch(Dispatchers.Default) {
                                    AppData.removeLocationGroup(it)
                                }
                                // Removes the group asked for, not the group returned in data,
                                // wherever it now stands.
                                locationGroupList.remove(locationGroupToBeDeleted)
                            // The app data and the list are both handed the same updated array.
                            savedListView?.updateAppData(
                                locationGroupList.toTypedArray()
                            )
                            savedListView?.updateLocationGroupList(
                                locationGroupList.toTypedArray()
                            )
                        }
                    }

                        // The server's code and message go to the view unchanged, and the local
                        // list is kept as it was.
                        override fun onError(code: String, message: String?) {
                            val savedListView = savedListViewWeakReference.get()
                            savedListView?.onDeleteLocationGroupError(code, message)
                        }

                    })
            }
        }
    }

    /**
     * Blank or whitespace-only names are ignored, and nothing is sent without an access token. The
     * code is compared case-insensitively, so "OK" counts as success; a returned group with no
     * name gets the trimmed title, so " Home " is stored as "Home", and it is appended at the end.
     * Other codes reach the view lowercased, and any thrown exception reports an empty code and
     * message.
     */
    fun addGroupName(groupName: String) {
        val groupNameTitle = groupName.trim()
        if (groupNameTitle.isEmpty()) return
        val savedListView = savedListViewWeakReference.get()
        savedListView?.tokenInfo?.access_token?.let { access_token ->
            coroutineScope.launch {
                try {
                    val apiResponse = placeGroupServicePresenter.addGroup(
                        access_token, NewGroup(groupNameTitle, "")
                    )

                    val code = apiResponse.code
                    if (code?.lowercase() == "ok") {
                        val locationGroup = apiResponse.result
                        locationGroup?.let {
                            if (it.name.isNullOrEmpty()) {
                                it.name = groupNameTitle
                            }
                            val savedListViewRef = savedListViewWeakReference.get()
                            locationGroupList.add(it)
                            savedListViewRef?.updateLocationGroupList(
                                locationGroupList.toTypedArray()
                            )
                        }
                    } else {
                        val savedListViewRef = savedListViewWeakReference.get()
                        savedListViewRef?.onAddGroupNameError(
                            code?.lowercase() ?: "",
                            apiResponse.message ?: ""
                        )
                    }
                } catch (e: Exception) {
                    savedListViewWeakReference.get()?.onAddGroupNameError("", "")
                }
            }
        }
    }

    /**
     * A group counts as shown only when a name is remembered and equals this group's name; a group
     * with a null or empty name is never shown.
     */
    fun isShow(position: Int): Boolean {
        if (locationGroupList.isEmpty()) return false
        val groupName = locationGroupList[position].name
        return placeNameOnMap.isNotEmpty() && placeNameOnMap == groupName
    }

    private fun isShow(name: String?): Boolean {
        return (placeNameOnMap.isNotEmpty() && placeNameOnMap == name)
    }

    /**
     * Toggles by name: tapping the shown group hides it, and tapping any other group shows that
     * one instead. A group with a null name is remembered as empty, so each tap on it shows it
     * again rather than hiding it.
     */
    fun showHideListOnMap(position: Int) {
        if (locationGroupList.isEmpty()) return
        val groupName = locationGroupList[position].name
        val savedListView = savedListViewWeakReference.get()
        if (isShow(groupName)) {
            placeNameOnMap = ""
            savedListView?.hideListOnMap()
        } else {
            placeNameOnMap = groupName ?: ""
            savedListView?.showListOnMap(locationGroupList[position])
        }
    }

    /**
     * After this the scope is cancelled, so coroutines launched later by addGroupName or by a
     * delete success do not run.
     */
    fun onDestroy() {
        coroutineScope.cancel()
    }
}
