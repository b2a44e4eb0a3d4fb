/*
 * Sits between the screens and PlaceService for saved-place groups: creating, renaming, deleting
 * and reading groups, and adding, removing or updating places and locations in them. Two styles
 * coexist. Callback methods take a TokenInfo, build a Bearer header from its access token and hand
 * the callback to the service. Suspend methods return the service's ApiResponse directly. Of the
 * suspend methods, only addGroup and getPlaceGroupDetail add the Bearer prefix themselves; the
 * others forward the authorization string as given.
 */
package vn.tormerel.app.presenters

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import vn.tormerel.app.models.ApiResponse
import vn.tormerel.app.models.EditGroup
import vn.tormerel.app.models.LocationGroup
import vn.tormerel.app.models.NewGroup
import vn.tormerel.app.models.RemoveLocation
import vn.tormerel.app.models.RemovePlace
import vn.tormerel.app.models.SaveLocation
import vn.tormerel.app.models.SavePlace
import vn.tormerel.app.models.TokenInfo
import vn.tormerel.app.models.UpdateEntiretyPlaceGroup
import vn.tormerel.app.models.UpdateLocationInfo
import vn.tormerel.app.models.UpdatePlaceDescription
import vn.tormerel.app.networks.ApiCallback
import vn.tormerel.app.services.PlaceService

class PlaceGroupServicePresenter(private var placeService: PlaceService) {
    /**
     * If tokenInfo or its access token is null, the service is not called, so the callback never
     * fires and the caller gets neither a result nor an error.
     */
    fun getMyListLocation(tokenInfo: TokenInfo?, getPlaceGroupCallback: ApiCallback<Array<LocationGroup>>) {
        tokenInfo?.access_token?.let {
            val accessToken = "Bearer $it"
            placeService.getSavedLocationList(accessToken, getPlaceGroupCallback)
        }
    }

    /**
     * Takes a bare token and prefixes it with Bearer, unlike the suspend methods that take an
     * authorization string.
     */
    suspend fun addGroup(accessToken: String, newGroup: NewGroup): ApiResponse<LocationGroup> {
        return placeService.addGroup("Bearer $accessToken", newGroup)
    }

    /**
     * The authorization string is forwarded unchanged; no prefix is added here.
     */
    suspend fun savePlaceToGroup(authorization: String, savePlace: SavePlace): ApiResponse<Array<LocationGroup>> {
        return placeService.savePlaceToGroup(authorization, savePlace)
    }

    suspend fun saveLocationToGroup(authorization: String, saveLocation: SaveLocation): ApiResponse<Array<LocationGroup>> {
        return placeService.saveLocationToGroup(authorization, saveLocation)
    }

    /**
     * Same null-token rule as getMyListLocation: without an access token nothing is sent and the
     * callback is never invoked.
     */
    fun deleteLocationGroup(tokenInfo: TokenInfo?, groupId: String, deleteLocationGroupCallback: ApiCallback<LocationGroup>) {
        tokenInfo?.access_token?.let {
            val accessToken = "Bearer $it"
            placeService.deleteLocationGroup(accessToken, groupId, deleteLocationGroupCallback)
        }
    }

    /**
     * Also skips the call entirely when there is no access token, leaving editGroupNameCallback
     * unused.
     */
    fun editGroupName(tokenInfo: TokenInfo?, id: String, editGroup: EditGroup, editGroupNameCallback: ApiCallback<LocationGroup>) {
        tokenInfo?.access_token?.let {
            val accessToken = "Bearer $it"
            placeService.editGroupName(accessToken, id, editGroup, editGroupNameCallback)
        }
    }

    /**
     * Runs the service call on the IO dispatcher. It returns null without calling the service when
     * tokenInfo or its access token is null.
     */
    suspend fun getPlaceGroupDetail(tokenInfo: TokenInfo?, id: String): LocationGroup? {
        return withContext(Dispatchers.IO) {
            // A local var is needed because the value is set inside the let lambda and returned
            // after it.
            var locationGroup: LocationGroup? = null
            tokenInfo?.access_token?.let {
                val accessToken = "Bearer $it"
                locationGroup = placeService.getPlaceGroupDetail(accessToken, id)
            }
            return@withContext locationGroup
        }
    }

    /**
     * Again a no-op without an access token; removePlaceCallback is passed straight to the
     * service.
     */
    fun removePlaceFromGroup(tokenInfo: TokenInfo?, removePlace: RemovePlace, removePlaceCallback: ApiCallback<LocationGroup>) {
        tokenInfo?.access_token?.let {
            val accessToken = "Bearer $it"
            placeService.removePlaceFromGroup(accessToken, removePlace, removePlaceCallback)
        }
    }

    /**
     * The authorization string is passed through unchanged, as in savePlaceToGroup.
     */
    suspend fun removeLocationFromGroup(authorization: String, removeLocation: RemoveLocation): ApiResponse<Array<LocationGroup>> {
        return placeService.removeLocationFromGroup(authorization, removeLocation)
    }

    suspend fun updatePlaceDescription(authorization: String, updatePlaceDescription: UpdatePlaceDescription): ApiResponse<LocationGroup> {
        return placeService.updatePlaceDescription(authorization, updatePlaceDescription)
    }

    /**
     * Like the other callback methods, this does nothing when there is no access token.
     */
    fun updateEntiretyPlaceGroup(tokenInfo: TokenInfo?, updateEntiretyGroup: UpdateEntiretyPlaceGroup, updateEntiretyGroupCallback: ApiCallback<LocationGroup>) {
        tokenInfo?.access_token?.let {
            val accessToken = "Bearer $it"
            placeService.updateEntiretyPlaceGroup(accessToken, updateEntiretyGroup, updateEntiretyGroupCallback)
        }
    }

    /**
     * The authorization string is forwarded as given, without the Bearer prefix that the callback
     * methods build.
     */
    suspend fun updateLocationInfo(authorization: String, updateLocationInfo: UpdateLocationInfo): ApiResponse<LocationGroup> {
        return placeService.updateLocationInfo(authorization, updateLocationInfo)
    }
}
