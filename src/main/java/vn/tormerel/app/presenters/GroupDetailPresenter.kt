/*
 * Backs the screen for one location group. It holds the group's items, fills each row view from an
 * item, and passes row taps and deletions to the screen. The screen loads data through
 * updatePlaces. The adapter then asks for the count and the row type, and binds rows: each bind
 * pushes name, first type, distance, photos, note and the item itself into the row view. Deletion
 * calls the group service and, on success, updates the shared AppData cache and removes the row
 * found again by identity. The screen is held weakly, so each callback reads it again and does
 * nothing once it is gone.
 */
package vn.tormerel.app.presenters

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import vn.tormerel.app.AppData
import vn.tormerel.app.models.BasePlace
import vn.tormerel.app.models.LocationGroup
import vn.tormerel.app.models.LocationInfos
import vn.tormerel.app.models.Place
import vn.tormerel.app.models.PlaceInfos
import vn.tormerel.app.models.RemoveLocation
import vn.tormerel.app.models.RemovePlace
import vn.tormerel.app.models.toLocationCoordinate
import vn.tormerel.app.networks.ApiCallback
import vn.tormerel.app.ui.GroupDetailItemView
import vn.tormerel.app.ui.GroupDetailScreenView
import vn.tormerel.app.utils.MapUtils
import vn.tormerel.types.MFLocationCoordinate

class GroupDetailPresenter(
    val locationGroup: LocationGroup,
    private val placeDescriptionList: Array<PlaceInfos>?,
    private val myLocation: MFLocationCoordinate?,
    val placeGroupServicePresenter: PlaceGroupServicePresenter,
    val groupDetailViewWeakReference: WeakReference<GroupDetailScreenView>
) : PlacePhotoPresenter {
    /**
     * Row view types returned by getItemViewTypeAtPosition, chosen by how many photos a Place has.
     */
    companion object {
        const val noPhotoLayout = 0
        const val onePhotoLayout = 1
        const val greaterThanOnePhotoLayout = 2
    }

    private val tag = "Group Detail"
    /**
     * places exposes this same mutable list, so updatePlaces and removeLocationSaveAtPosition edit
     * the list the adapter reads from.
     */
    private val _places : MutableList<BasePlace> = mutableListOf()
    val places: MutableList<BasePlace> get() = _places

    /**
     * Scope runs on the main dispatcher with its own Job, so results of launched removals reach
     * the view on the main thread, and onDestroy cancels any still pending.
     */
    private val job = Job()
    private val coroutineScope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Called by the adapter for each row; on an empty list the row is left untouched.
     */
    fun onBindGroupDetailViewAtPosition(
        position: Int,
        groupDetailItemView: GroupDetailItemView
    ) {
        if (places.isEmpty()) return
        val place = places[position]
        updatePlaceName(place, groupDetailItemView)
        updatePlaceTypes(place, groupDetailItemView)
        updateDistance(place, groupDetailItemView)
        loadImage(place, groupDetailItemView)
        updateNote(place, groupDetailItemView)
        updatePlace(place, groupDetailItemView)
        setParentPosition(groupDetailItemView)
    }

    /**
     * A Place takes its note from the PlaceInfos entry with the same id, and a LocationInfos from
     * its own description. A missing or empty note shows the add-note hint instead of the note
     * layout.
     */
    private fun updateNote(locationSaver: BasePlace, groupDetailItemView: GroupDetailItemView) {
        val note = when (locationSaver) {
            is Place -> {
                placeDescriptionList?.find {
                    it.placeId == locationSaver.id
                }?.description ?: ""
            }
            is LocationInfos -> {
                locationSaver.description ?: ""
            }
            else -> ""
        }
        if (note.isEmpty()) {
            groupDetailItemView.showPlaceNoteHint(true)
            groupDetailItemView.showPlaceNoteLayout(false)
        } else {
            groupDetailItemView.showPlaceNoteHint(false)
            groupDetailItemView.showPlaceNoteLayout(true)
            groupDetailItemView.updatePlaceNote(note)
        }
    }

    private fun setParentPosition(groupDetailItemView: GroupDetailItemView) {
        groupDetailItemView.setParentPosition()
    }

    /**
     * Only a Place is handed to the row; other kinds of item pass nothing.
     */
    private fun updatePlace(locationSaver: BasePlace, groupDetailItemView: GroupDetailItemView) {
        when(locationSaver) {
            is Place -> {
                groupDetailItemView.updatePlace(locationSaver)
            }
            else -> {}
        }
    }

    /**
     * Example: a Place with 3 photos gives greaterThanOnePhotoLayout (2); one with null photos
     * gives noPhotoLayout (0). Any item that is not a Place counts as zero photos.
     */
    fun getItemViewTypeAtPosition(position: Int): Int {
        val place = places[position]
        var photoCount = 0
        when(place) {
            is Place -> {
                photoCount = place.photos?.size ?: 0
            }
        }
        return when {
            photoCount > 1 -> greaterThanOnePhotoLayout
            photoCount == 1 -> onePhotoLayout
            else -> noPhotoLayout
        }
    }

    /**
     * Replaces the whole list; nothing here tells the adapter, so the caller must refresh it.
     */
    fun updatePlaces(data: Array<BasePlace>) {
        places.clear()
        places.addAll(data)
    }

    private fun updatePlaceName(
        locationSaver: BasePlace,
        groupDetailItemView: GroupDetailItemView
    ) {
        val placeName = when(locationSaver) {
            is Place -> locationSaver.name ?: ""
            is LocationInfos -> locationSaver.name ?: ""
            else -> ""
        }
        groupDetailItemView.updatePlaceName(placeName)
    }

    private fun loadImage(locationSaver: BasePlace, groupDetailItemView: GroupDetailItemView) {
        when(locationSaver) {
            is Place -> groupDetailItemView.loadImage(locationSaver.photos)
            else -> {}
        }
    }

    private fun updatePlaceTypes(
        locationSaver: BasePlace,
        groupDetailItemView: GroupDetailItemView
    ) {
        // Only the first of a Place's types is shown, named through AppData.getPlaceTypeOnline. An
        // empty type list, or a lookup with no name, hides the types view, and a LocationInfos
        // never shows one.
        var types = ""
        when(locationSaver) {
            is Place -> {
                val placeTypes = locationSaver.types ?: emptyList()
                if (placeTypes.isNotEmpty()) {
                    types = AppData.getPlaceTypeOnline(placeTypes.first())?.name ?: ""
                }
            }
            is LocationInfos -> {}
        }
        if (types.isEmpty()) {
            groupDetailItemView.showPlaceTypesView(false)
        } else {
            groupDetailItemView.showPlaceTypesView(true)
            groupDetailItemView.updatePlaceTypes(types)
        }
    }

    private fun updateDistance(
        locationSaver: BasePlace,
        groupDetailItemView: GroupDetailItemView
    ) {
        // Distance is shown only when both the item's location and myLocation are known; otherwise
        // the distance view is hidden. MapUtils.formatDistance turns the raw value into display
        // text.
        val location : MFLocationCoordinate?= when (locationSaver) {
            is Place -> {
                locationSaver.location?.toLocationCoordinate()
            }
            is LocationInfos -> {
                locationSaver.location?.toLocationCoordinate()
            }
            else -> null
        }
        if (location != null && myLocation != null) {
            myLocation?.let {
                val distance = location.distance(it)
                groupDetailItemView.updateDistance(MapUtils.formatDistance(distance))
                groupDetailItemView.showDistanceView(true)
            }
        } else {
            groupDetailItemView.showDistanceView(false)
        }
    }

    fun getLocationSaverListSize(): Int {
        return places.size
    }

    /**
     * Forwards the tapped item to the screen; nothing happens if the screen is gone.
     */
    fun onMyLocationItemClick(adapterPosition: Int) {
        if (places.isEmpty()) return
        val place = places[adapterPosition]
        groupDetailViewWeakReference.get()?.onMyLocationItemClick(place)
    }

    /**
     * Only coroutines launched in coroutineScope are cancelled, which covers the LocationInfos
     * removals.
     */
    fun onDestroy() {
        coroutineScope.cancel()
    }

    /**
     * A Place is removed through the callback API, and a LocationInfos through the suspend API
     * with a bearer token. The list is not edited here: on success AppData is updated first, then
     * the screen gets the row index through deleteLocation.
     */
    fun deleteLocationAtPosition(position: Int) {
        val view = groupDetailViewWeakReference.get() ?: return
        val tokenInfo = view.tokenInfo
        val place = places[position]
        when(place) {
            is Place -> {
                // Missing ids are sent as empty strings rather than skipping the request.
                val removePlace = RemovePlace(
                    groupId = locationGroup.id ?: "",
                    placeId = place.id ?: ""
                )
                placeGroupServicePresenter.removePlaceFromGroup(
                    tokenInfo,
                    removePlace,
                    object : ApiCallback<LocationGroup> {
                        override fun onSuccess(data: LocationGroup?, message: String?) {
                            val currentView = groupDetailViewWeakReference.get() ?: return
                            AppData.removePlace(removePlace.placeId ?: "", removePlace.groupId ?: "")
                            // The row is looked up again: rows may have moved while the request was pending.
                            currentView.deleteLocation(places.indexOfFirst { it === place }.takeIf { it >= 0 } ?: return)
                            currentView.updateNumberOfPlace()
                        }

                        override fun onError(code: String, message: String?) {
                            groupDetailViewWeakReference.get()?.onRemovePlaceError()
                        }
                    })
            }
            is LocationInfos -> {
                // The location request takes an array of group ids; here it holds only this group.
                val groupIds = Array(1) { locationGroup.id ?: "" }
                val removeLocation = RemoveLocation(
                    groupIds = groupIds,
                    locationId = place.id ?: ""
                )
                // Without an access token the method returns before launching anything, so no
                // error is shown.
                val authToken = "Bearer ${tokenInfo?.access_token  ?: return}"
                coroutineScope.launch {
                    try {
                        val response = placeGroupServicePresenter.removeLocationFromGroup(authToken, removeLocation)
                        // Only the response code "ok" counts as success. Any other code, or a
                        // thrown exception, reports the removal error to the screen.
                        if (response.code == "ok") {
                            val currentView = groupDetailViewWeakReference.get() ?: return@launch
                            AppData.removeLocation(removeLocation.locationId ?: "", locationGroup.id ?: "")
                            // Same identity lookup as the Place branch: if the item is no longer
                            // in places, no row is deleted and the count is not updated.
                            currentView.deleteLocation(places.indexOfFirst { it === place }.takeIf { it >= 0 } ?: return@launch)
                            currentView.updateNumberOfPlace()
                        }  else {
                            view.onRemovePlaceError()
                        }
                    } catch (e: Exception) {
                        groupDetailViewWeakReference.get()?.onRemovePlaceError()
                    }
                }
            }
        }
    }

    /**
     * Only forwards the tap to the screen; no request is sent here.
     */
    fun onDeleteLocationAtPosition(position: Int) {
        groupDetailViewWeakReference.get()?.onDeleteLocationClickAtPosition(position)
    }

    /**
     * Removes by index; an index outside places throws IndexOutOfBoundsException.
     */
    fun removeLocationSaveAtPosition(position: Int) {
        places.removeAt(position)
    }

    /**
     * The passed place is not used. The item is read from places at position, and only a Place
     * there is forwarded as an item click.
     */
    override fun onPlaceOfTypeClickedAtPosition(position: Int, place: Place) {
        val location = places[position]
        if (location is Place) {
            onMyLocationItemClick(position)
        }
    }

    fun onPlaceAddNoteClickAtPosition(bindingAdapterPosition: Int) {
        val view = groupDetailViewWeakReference.get() ?: return
        // A position of -1 is ignored, so no note screen opens.
        if (bindingAdapterPosition == -1) return
        view.openAddNoteScreen(bindingAdapterPosition, places[bindingAdapterPosition])
    }

    fun onPlaceEditNoteClickAtPosition(bindingAdapterPosition: Int, note: String) {
        val view = groupDetailViewWeakReference.get() ?: return
        if (bindingAdapterPosition == -1) return
        view.openEditNoteScreen(
            bindingAdapterPosition, places[bindingAdapterPosition], note
        )
    }

    /**
     * For a Place, the note is written into the matching PlaceInfos entry, so the next bind
     * through updateNote shows it. If the list is null or no entry has that id, the note is
     * dropped.
     */
    fun updateNoteAtPosition(position: Int, note: String) {
        val place = places[position]
        when(place) {
            is Place -> {
                placeDescriptionList?.find {
                    it.placeId == place.id
                }?.description = note
            }
            is LocationInfos -> {
                place.description = note
            }
        }
    }

}
