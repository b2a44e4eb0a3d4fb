/*
 * Keeps in-memory indexes of which location groups hold each place and each dropped-pin location,
 * plus a cache of online place types keyed by id. The update and group-removal methods merge from
 * LocationGroup arrays; the remove, add-or-update and lookup methods work on one id at a time.
 * Every place and location key passes through lowercase(Locale.getDefault()) on both write and
 * read, so lookups ignore case. Place-type ids are stored and looked up exactly as given.
 * clearMyLocationData resets the two membership indexes but leaves the type cache filled.
 */
package vn.tormerel.app

import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vn.tormerel.app.models.LocationGroup
import vn.tormerel.app.models.Place
import vn.tormerel.app.models.PlaceTypeOnline

/**
 * Holds membership indexes and a place-type cache. Ids are lowercased with the default locale
 * before storage, so "ABC" and "abc" share one entry. The maps are changed on the main thread,
 * where the screens read them.
 */
object AppData {
    /**
     * Maps a lowercased place id to the ids of the groups holding it. LinkedHashMap keeps keys in
     * first-insertion order.
     */
    private var places: MutableMap<String, MutableList<String>> = LinkedHashMap<String, MutableList<String>>()
    /**
     * Same shape as places, but keyed by the lowercased id of each LocationGroup's locationInfos
     * entry.
     */
    private var droppedPinLocations: MutableMap<String, MutableList<String>> = LinkedHashMap<String, MutableList<String>>()
    private val placeTypes: MutableMap<String, PlaceTypeOnline> = LinkedHashMap<String, PlaceTypeOnline>()

    /**
     * Only adds, never removes. Group "G1" holding "ABC" and then group "G2" holding "abc" leaves
     * "abc" -> [G1, G2]. Seeing the same group twice adds nothing.
     */
    suspend fun updateMyListLocationData(locationGroups: Array<LocationGroup>) {
        withContext(Dispatchers.Main.immediate) {
            for (locationGroup in locationGroups) {
                // A group without an id adds nothing at all, not even its places.
                val groupId = locationGroup.id ?: continue
                locationGroup.places?.let { places ->
                    for (place in places) {
                        place.placeId?.let { placeId ->
                            val placeKey = placeId.lowercase(Locale.getDefault())
                            if (this@AppData.places.containsKey(placeKey)) {
                                val favoriteIds = this@AppData.places[placeKey]
                                // Comparing with false skips both a list that already holds the
                                // group and a null list.
                                if (favoriteIds?.contains(groupId) == false) {
                                    favoriteIds.add(groupId)
                                    this@AppData.places[placeKey] = favoriteIds
                                }
                            } else {
                                this@AppData.places[placeKey] = mutableListOf(groupId)
                            }
                        }
                    }
                }
                locationGroup.locationInfos?.let { locationInfos ->
                    for (locationInfo in locationInfos) {
                        locationInfo.id?.let { locationId ->
                            val locationKey = locationId.lowercase(Locale.getDefault())
                            if (this@AppData.droppedPinLocations.containsKey(locationKey)) {
                                val favoriteIds = this@AppData.droppedPinLocations[locationKey]
                                if (favoriteIds?.contains(groupId) == false) {
                                    favoriteIds.add(groupId)
                                }
                            } else {
                                this@AppData.droppedPinLocations[locationKey] = mutableListOf(groupId)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A later entry with the same id replaces the earlier one.
     */
    suspend fun cachePlaceTypes(placeTypes: List<PlaceTypeOnline>) {
        withContext(Dispatchers.Main.immediate) {
            for (placeType in placeTypes) {
                // Types with a null id all share the "" key. The lookups below reject an empty id,
                // so that entry is never returned.
                this@AppData.placeTypes[placeType.id ?: ""] = placeType
            }
        }
    }

    /**
     * Case-sensitive, unlike the place and location lookups.
     */
    fun isContainPlaceTypeOnline(id: String): Boolean {
        return id.isNotEmpty() && placeTypes.containsKey(id)
    }

    fun getPlaceTypeOnline(id: String): PlaceTypeOnline? {
        return if (id.isNotEmpty() && placeTypes.containsKey(id))
            placeTypes[id]
        else null
    }

    /**
     * True once anything is cached, even if only under the "" key.
     */
    fun isTypeCached(): Boolean {
        return placeTypes.isNotEmpty()
    }

    /**
     * Case-insensitive, as the keys are stored lowercased. The entry is dropped once its last
     * group is removed.
     */
    fun removePlace(id: String, groupId: String) {
        val placeId = id.lowercase(Locale.getDefault())
        if (places.containsKey(placeId)) {
            val favoriteIds = places[placeId]
            favoriteIds?.remove(groupId)
            if (favoriteIds?.isEmpty() == true) {
                places.remove(placeId)
            }
        }
    }

    /**
     * Uses each Place's id, and skips places whose id is null.
     */
    fun removePlaces(places: List<Place>, groupId: String) {
        for (place in places) {
            place.id?.let { removePlace(it, groupId) }
        }
    }

    /**
     * Works like removePlace, on the dropped-pin index.
     */
    fun removeLocation(id: String, groupId: String) {
        val locationId = id.lowercase(Locale.getDefault())
        if (droppedPinLocations.containsKey(locationId)) {
            val favoriteIds = droppedPinLocations[locationId]
            favoriteIds?.remove(groupId)
            if (favoriteIds?.isEmpty() == true) {
                droppedPinLocations.remove(locationId)
            }
        }
    }

    /**
     * Replaces the whole list rather than merging. Null group ids become "" entries, and
     * duplicates are kept. An empty array stores an empty list, so the key stays present.
     */
    fun addOrUpdatePlaceToMyLocations(placeId: String, locationGroups: Array<LocationGroup>) {
        val favoriteIds = locationGroups.map { it.id ?: "" }
        places[placeId.lowercase(Locale.getDefault())] = favoriteIds.toMutableList()
    }

    fun addOrUpdateLocationToDroppedPinLocations(
        locationId: String,
        locationGroups: Array<LocationGroup>
    ) {
        val favoriteIds = locationGroups.map { it.id ?: "" }
        droppedPinLocations[locationId.lowercase(Locale.getDefault())] = favoriteIds.toMutableList()
    }

    /**
     * Lowercases again, so callers may pass either case.
     */
    private fun isContainPlaceId(placeId: String): Boolean {
        return places.containsKey(placeId.lowercase(Locale.getDefault()))
    }

    private fun isContainLocationId(locationId: String): Boolean {
        return droppedPinLocations.containsKey(locationId.lowercase(Locale.getDefault()))
    }

    /**
     * Unknown ids give a new empty list, not null.
     */
    fun getGroupIds(id: String): List<String> {
        return if (isContainPlaceId(id.lowercase(Locale.getDefault()))) {
            places[id.lowercase(Locale.getDefault())] ?: mutableListOf()
        } else {
            mutableListOf()
        }
    }

    fun getGroupIdsFromLocationId(id: String): List<String> {
        return if (isContainLocationId(id.lowercase(Locale.getDefault()))) {
            droppedPinLocations[id.lowercase(Locale.getDefault())] ?: mutableListOf()
        } else {
            mutableListOf()
        }
    }

    /**
     * placeTypes is not cleared here, so isTypeCached stays true.
     */
    fun clearMyLocationData() {
        places.clear()
        droppedPinLocations.clear()
    }

    /**
     * Unlike removePlace, this leaves keys in place even when their list becomes empty.
     * getGroupIds then returns an empty list, the same as for an unknown id.
     */
    suspend fun removeLocationGroup(locationGroup: LocationGroup) {
        withContext(Dispatchers.Main.immediate) {
            // A group without an id removes nothing.
            val groupId = locationGroup.id ?: return@withContext
            locationGroup.places?.let { places ->
                for (placeId in places) {
                    placeId.placeId?.let { id ->
                        val placeIdKey = id.lowercase(Locale.getDefault())
                        if (this@AppData.places.containsKey(placeIdKey)) {
                            val favoriteIds = this@AppData.places[placeIdKey]
                            if (favoriteIds?.contains(groupId) == true) {
                                favoriteIds.remove(groupId)
                            }
                        }
                    }
                }
            }
            locationGroup.locationInfos?.let { locations ->
                for (locationId in locations) {
                    locationId.id?.let { id ->
                        val idKey = id.lowercase(Locale.getDefault())
                        if (droppedPinLocations.containsKey(idKey)) {
                            val favoriteIds = droppedPinLocations[idKey]
                            if (favoriteIds?.contains(groupId) == true) {
                                favoriteIds.remove(groupId)
                            }
                        }
                    }
                }
            }
        }
    }
}
