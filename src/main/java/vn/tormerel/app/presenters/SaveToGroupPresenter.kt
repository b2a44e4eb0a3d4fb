/*
 * Backs a list screen in which the current place or location is saved into user groups, with an
 * optional note per group. The view first loads the groups with updateLocationGroupList or
 * addLocationGroup, and the already chosen ids with initListGroupId, before rows are bound. Three
 * lists are shared: locationGroupList feeds the rows, listGroupId holds the checked group ids, and
 * listGroupInfo holds the note entries, which are filled as rows bind and as checkboxes change.
 * placeId is tried first, and locationId only when placeId is empty; that choice decides whether a
 * group's places or its locationInfos are searched for an existing note.
 */
package vn.tormerel.app.presenters

import java.lang.ref.WeakReference

import vn.tormerel.app.models.GroupInfo
import vn.tormerel.app.models.LocationGroup
import vn.tormerel.app.ui.LocationGroupItemView
import vn.tormerel.app.ui.SaveToGroupView

class SaveToGroupPresenter(
    private val placeId: String,
    private val locationId: String,
    private val saveToGroupViewWeakReference: WeakReference<SaveToGroupView>
) {

    private val locationGroupList: MutableList<LocationGroup> = mutableListOf()
    /**
     * Ids of the checked groups; getListGroupId hands out a copy as an array.
     */
    private val listGroupId: MutableList<String> = mutableListOf()
    /**
     * updateGroupInfo overwrites the description of an entry with the same groupId instead of
     * adding another.
     */
    private val listGroupInfo: MutableList<GroupInfo> = mutableListOf()

    fun getLocationGroupListSize() = locationGroupList.size

    fun getListGroupId(): Array<String> {
        return listGroupId.toTypedArray()
    }

    fun onBindLocationGroupViewAtPosition(
        position: Int,
        locationGroupItemView: LocationGroupItemView
    ) {
        // Guards binding before any groups are loaded; a position past the end of a non-empty list
        // still throws.
        if (locationGroupList.isEmpty()) {
            return
        }
        val locationGroup = locationGroupList[position]
        updateGroupName(locationGroup, locationGroupItemView)
        updateCheckBox(locationGroup, locationGroupItemView)
        updateNumberOfPlaces(locationGroup, locationGroupItemView)
        updateIconType(locationGroup, locationGroupItemView)
        updatePlaceNote(locationGroup, locationGroupItemView)
    }

    /**
     * Replaces the checked ids wholesale; listGroupInfo is not touched.
     */
    fun initListGroupId(listGroupId: Array<String>) {
        this.listGroupId.clear()
        this.listGroupId.addAll(listGroupId)
    }

    /**
     * Returns the live list, not a copy, so later note and checkbox changes show through to the
     * caller.
     */
    fun getListGroupInfo(): List<GroupInfo> {
        return listGroupInfo
    }

    /**
     * Update view chưa code đâu đừng xoá, set icon cho group
     */
    @Suppress("UNUSED_PARAMETER")
    private fun updateIconType(
        locationGroup: LocationGroup,
        locationGroupItemView: LocationGroupItemView
    ) {
        when (locationGroup.name) {

        }
    }

    fun updateGroupInfo(groupInfo: GroupInfo) {
        val filterList = listGroupInfo.filter {
            it.groupId == groupInfo.groupId
        }
        // A group with no entry yet is appended; otherwise only the first match's description is
        // overwritten in place.
        if (filterList.isEmpty()) {
            listGroupInfo.add(groupInfo)
        } else {
            filterList.first().description = groupInfo.description
        }
    }

    private fun updatePlaceNote(
        locationGroup: LocationGroup,
        locationGroupItemView: LocationGroupItemView
    ) {
        // Kiem tra groupid hien tai co trong list chua
        if (!this.listGroupId.contains(locationGroup.id))
            return
        // Tim place hoac location hien tai trong PlaceInfos va LocationInfos
        if (placeId.isNotEmpty()) {
            // A group whose places list is null gives a null filter result and ends here, like a
            // group with no match.
            val filterList = locationGroup.places?.filter  {
                it.placeId == placeId
            }
            if (filterList.isNullOrEmpty())
                return
            locationGroupItemView.showAddPlaceNote(true)
            val placeNotes = filterList.first().description ?: ""
            locationGroupItemView.updatePlaceNote(placeNotes)
            // Records the stored note so that getListGroupInfo reflects notes already saved, even
            // if the user never touches the row.
            updateGroupInfo(GroupInfo(locationGroup.id, placeNotes))
        } else if (locationId.isNotEmpty()) {
            val filterList = locationGroup.locationInfos?.filter {
                it.id == locationId
            }
            if (filterList.isNullOrEmpty())
                return
            locationGroupItemView.showAddPlaceNote(true)
            val placeNotes = filterList.first().description ?: ""
            locationGroupItemView.updatePlaceNote(placeNotes)
            updateGroupInfo(GroupInfo(locationGroup.id, placeNotes))
        }
    }

    private fun updateGroupName(
        locationGroup: LocationGroup,
        locationGroupItemView: LocationGroupItemView
    ) {
        locationGroupItemView.updateGroupName(locationGroup.name ?: "")
    }

    private fun updateCheckBox(
        locationGroup: LocationGroup,
        locationGroupItemView: LocationGroupItemView
    ) {
        locationGroupItemView.updateCheckBox(this.listGroupId.contains(locationGroup.id))
    }

    private fun updateNumberOfPlaces(
        locationGroup: LocationGroup,
        locationGroupItemView: LocationGroupItemView
    ) {
        // For example, 3 places and 2 locationInfos show 5; a missing list counts as 0.
        val placeCount = locationGroup.places?.size ?: 0
        val locationCount = locationGroup.locationInfos?.size ?: 0
        locationGroupItemView.updateNumberOfPlaces(placeCount + locationCount)
    }

    /**
     * Returns an array of the whole list after the append, not just the new group.
     */
    fun addLocationGroup(locationGroup: LocationGroup): Array<LocationGroup> {
        this.locationGroupList.add(locationGroup)
        return locationGroupList.toTypedArray()
    }

    /**
     * Replaces the rows only; the checked ids and notes are kept.
     */
    fun updateLocationGroupList(locationGroupList: Array<LocationGroup>) {
        this.locationGroupList.clear()
        this.locationGroupList.addAll(locationGroupList.asList())
    }

    /**
     * position must index locationGroupList; the current note is passed along to the note screen.
     */
    fun onAddPlaceNoteClickedAtPosition(position: Int, note: String) {
        saveToGroupViewWeakReference.get()
            ?.openAddPlaceNoteScreen(locationGroupList[position], note)
    }

    /**
     * Removes only the first GroupInfo with this id.
     */
    private fun removeGroupInfoWhenUncheckBox(groupId: String) {
        val item = this.listGroupInfo.filter {
            it.groupId == groupId
        }.firstOrNull()
        if (item != null)
            this.listGroupInfo.remove(item)
    }

    /**
     * Unchecking clears both the id and its note entry.
     */
    fun removePlaceFromGroup(id: String) {
        if (this.listGroupId.contains(id)) {
            this.listGroupId.remove(id)
        }
        removeGroupInfoWhenUncheckBox(id)
    }

    fun hidePlaceAddNoteView(locationGroupItemView: LocationGroupItemView) {
        locationGroupItemView.showAddPlaceNote(false)
        locationGroupItemView.updatePlaceNote("")
    }

    /**
     * Shows the note field and also forces the checkbox back on.
     */
    fun showPlaceAddNoteView(locationGroupItemView: LocationGroupItemView) {
        locationGroupItemView.showAddPlaceNote(true)
        locationGroupItemView.updateCheckBox(true)
    }

    fun onCheckboxChange(
        adapterPosition: Int,
        checked: Boolean,
        locationGroupItemView: LocationGroupItemView
    ) {
        // A group without an id, or a screen that is gone, ends the call with no change to the
        // lists.
        val groupId = locationGroupList[adapterPosition].id ?: return
        val view = saveToGroupViewWeakReference.get() ?: return
        if (checked) {
            // Checking a group that is already listed only shows the note field; a newly checked
            // group starts with an empty note.
            if (!listGroupId.contains(groupId)) {
                listGroupId.add(groupId)
                listGroupInfo.add(GroupInfo(groupId, ""))
            }
            locationGroupItemView.showAddPlaceNote(true)
        } else {
            // Kiem tra EditText co chua thong tin hay khong
            if (locationGroupItemView.getNote().isEmpty()) {
                // Neu khong co du lieu thi xoa place khoi group
                removePlaceFromGroup(groupId)
                // Hide place note view
                hidePlaceAddNoteView(locationGroupItemView)
            } else {
                // Neu co du lieu thi thong bao truoc khi xoa place khoi group
                view.showNotifyRemovePlaceFromGroup(groupId, locationGroupItemView)
            }
        }
    }
}
