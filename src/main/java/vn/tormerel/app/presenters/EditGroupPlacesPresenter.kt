/*
 * Backs an editable list of a group's places. Place entries fill the front positions, one for one
 * with placeDescriptionList, and LocationInfos entries follow them. Binding, description edits,
 * adds and deletes all index _places, while placeAddedList and placeRemovedList record the net
 * Place changes of the session. Changes to the list are reported to the screen through a weak
 * reference.
 */
package vn.tormerel.app.presenters

import java.lang.ref.WeakReference
import vn.tormerel.app.activity.EditGroupScreen
import vn.tormerel.app.models.BasePlace
import vn.tormerel.app.models.LocationGroup
import vn.tormerel.app.models.LocationInfos
import vn.tormerel.app.models.Place
import vn.tormerel.app.models.PlaceInfos

class EditGroupPlacesPresenter(
    locationGroup: LocationGroup,
    private val placeDescriptionList: MutableList<PlaceInfos>,
    private val editGroupScreenWeakReference: WeakReference<EditGroupScreen>
) {
    private val _places = mutableListOf<BasePlace>()
    val placeAddedList = mutableListOf<Place>()
    val placeRemovedList = mutableListOf<Place>()

    /**
     * This is a new list over the group's entries, so removals here leave the group's own list
     * unchanged. Description edits still reach the shared LocationInfos objects.
     */
    private val _locationInfos = if (locationGroup.locationInfos == null) {
        mutableListOf()
    } else {
        locationGroup.locationInfos!!.toMutableList()
    }

    /**
     * Returns a copy, so callers cannot change the backing list through it.
     */
    val places: List<BasePlace>
        get() = _places.toList()

    val locationInfos: MutableList<LocationInfos>
        get() = _locationInfos

    val placeListSize: Int
        get() = _places.size

    fun onBindPlaceAtPosition(position: Int, holder: EditPlaceItemView) {
        val place = _places[position]
        updatePlaceName(place, holder)
        updateDescription(place, holder)
    }

    private fun updatePlaceName(place: BasePlace, placesItemView: EditPlaceItemView) {
        var name: String? = ""
        when (place) {
            is LocationInfos -> {
                name = place.name
            }
            is Place -> {
                name = place.name
            }
        }
        placesItemView.updateName(name ?: "")
    }

    private fun updateDescription(place: BasePlace, placesItemView: EditPlaceItemView) {
        var description: String = ""
        when (place) {
            is Place -> { // if it's a Place
                val placeInfos = placeDescriptionList.firstOrNull { it.placeId == place.id }
                description = placeInfos?.description ?: ""
            }
            is LocationInfos -> {
                description = place.description ?: ""
            }
        }
        placesItemView.updateDescription(description)
    }

    fun onPlaceDescriptionChange(position: Int, description: String) {
        val place = _places[position]
        when (place) {
            is Place -> {
                // A Place without a PlaceInfos gets one on its first edit, and a null id is stored
                // as an empty placeId.
                val placeInfos = placeDescriptionList.firstOrNull { it.placeId == place.id }
                placeInfos?.description = description
                if (placeInfos == null) {
                    placeDescriptionList.add(PlaceInfos(place.id ?: "", description))
                }
            }
            is LocationInfos -> {
                // If no entry with the same id is found, the edit is dropped.
                val locationInfos = _locationInfos.firstOrNull { it.id == place.id }
                locationInfos?.description = description
            }
        }
    }

    fun updatePlaces(data: ArrayList<BasePlace>) {
        _places.clear()
        _places.addAll(data)
    }

    fun onDeletePlaceButtonClickAtPosition(bindingAdapterPosition: Int) {
        // The click is forwarded to the screen, and nothing happens if the screen has already been
        // garbage collected.
        editGroupScreenWeakReference.get()?.deletePlaceAtPosition(bindingAdapterPosition)
    }

    fun deletePlaceAtPosition(position: Int) {
        // Positions below the PlaceInfos count are Place rows. For example, with 2 PlaceInfos and
        // 3 location rows, position 1 takes this branch and position 3 takes the else branch.
        if (position < placeDescriptionList.size) {
            val placeInfos = placeDescriptionList[position]
            // A place added in this session is taken back out of placeAddedList, and only a Place
            // that existed before is recorded as removed.
            val placeAdded = placeAddedList.filter { it.id == placeInfos.placeId }
            if (placeAdded.isNotEmpty()) placeAddedList.remove(placeAdded[0])
            else if (_places[position] is Place) {
                placeRemovedList.add(_places[position] as Place)
            }
            placeDescriptionList.removeAt(position)
        } else {
            val locationInfos = _places[position]
            if (locationInfos is LocationInfos) {
                _locationInfos.remove(locationInfos)
            }
        }
        _places.removeAt(position)
        setEditScreenChange(true)
    }

    fun addPlace(place: Place) {
        // Inserting at the PlaceInfos count puts the new Place after the existing Places and
        // before any LocationInfos rows, which keeps the two lists aligned.
        _places.add(placeDescriptionList.size, place)
        place.id?.let {
            placeDescriptionList.add(PlaceInfos(it, ""))
            placeAddedList.add(place)
            setEditScreenChange(true)
        }
    }

    fun getPlaceInfosSize(): Int = placeDescriptionList.size

    fun getPlaceInfos(): List<PlaceInfos> = placeDescriptionList

    fun isContainPlace(id: String): Boolean {
        return if (placeDescriptionList.isEmpty()) false else {
            placeDescriptionList.any { it.placeId == id }
        }
    }

    fun setEditScreenChange(change: Boolean) {
        editGroupScreenWeakReference.get()?.setEditScreenChange(change)
    }
}
