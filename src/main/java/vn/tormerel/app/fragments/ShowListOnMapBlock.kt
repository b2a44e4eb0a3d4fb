package vn.tormerel.app.fragments

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vn.tormerel.app.models.LocationGroup

internal class ShowListOnMapBlock(
    private val authorization: String,
    private val fragment: DiscoveryFragment,
    private val locationGroup: LocationGroup?
) {

    @Throws(Exception::class)
    suspend fun run() {
        val groupDetail: LocationGroup?
        try {
            // A null group still triggers the request, with an empty id.
            val id = locationGroup?.id ?: ""
            groupDetail = fragment.placeService.getPlaceGroupDetail(authorization, id)
        } catch (e: java.lang.Exception) {
            // If the fetch fails, the map is left as it was and nothing is cleared.
            return
        }
        try {
            groupDetail ?: return
            // Old markers are cleared before the new group is drawn, so the group replaces them.
            fragment.clearPlacesOnMapPOI()
            withContext(Dispatchers.Main) {
                // A null list skips that layer only.
                groupDetail.placeInfos?.let(fragment::showPlaceOnMap)
                groupDetail.locationInfos?.let(fragment::showDroppedPinListOnMap)
            }
        } catch (e: java.lang.Exception) {
            // ignored
        }
    }
}
