/*
 * Callback methods enqueue a Retrofit call and pass its answer through one of two adapters.
 * resultCallback unwraps the envelope and treats any code but "ok" as an error, while
 * responseCallback hands over the whole envelope on every 2xx and leaves the code to the caller.
 * Suspend methods either return the envelope as it is or only its result, which drops the code and
 * message.
 */
package vn.tormerel.app.services

import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.await
import vn.tormerel.app.BuildConfig
import vn.tormerel.app.models.AddressComponent
import vn.tormerel.app.models.AddressDetail
import vn.tormerel.app.models.AddressInfo
import vn.tormerel.app.models.ApiResponse
import vn.tormerel.app.models.EditGroup
import vn.tormerel.app.models.EditRequestModel
import vn.tormerel.app.models.GeoCodeInfo
import vn.tormerel.app.models.LocationGroup
import vn.tormerel.app.models.Map4DBasePlace
import vn.tormerel.app.models.MyPlaceEditList
import vn.tormerel.app.models.NewGroup
import vn.tormerel.app.models.ObjectModel
import vn.tormerel.app.models.PhotoDetail
import vn.tormerel.app.models.Place
import vn.tormerel.app.models.PlaceSearchResponse
import vn.tormerel.app.models.PlaceTypeOnline
import vn.tormerel.app.models.RemoveLocation
import vn.tormerel.app.models.RemovePlace
import vn.tormerel.app.models.RequestPlaceEdit
import vn.tormerel.app.models.SaveLocation
import vn.tormerel.app.models.SavePlace
import vn.tormerel.app.models.UpdateEntiretyPlaceGroup
import vn.tormerel.app.models.UpdateLocationInfo
import vn.tormerel.app.models.UpdatePlaceDescription
import vn.tormerel.app.models.UserInfo
import vn.tormerel.app.networks.ApiCallback
import vn.tormerel.app.networks.BaseService
import vn.tormerel.app.networks.GetDataService
import vn.tormerel.types.MFLocationCoordinate

/**
 * The app's backend: each method calls the GetDataService endpoint of the same purpose.
 * Authorization values are passed on as given ("Bearer <token>"); the public endpoints take the
 * app's key. Suspend methods throw on a failed request or a non-2xx status.
 */
class PlaceService : BaseService<GetDataService>(GetDataService::class.java) {

    override fun baseUrl(): String = BuildConfig.placeServiceHost

    /**
     * Sent as the key parameter on autosuggest, address detail, place detail and both geocode
     * calls; the other endpoints do not take it.
     */
    private val key = "YOUR_API_KEY"

    //region Callback style
    fun getSavedLocationList(authorization: String, callback: ApiCallback<Array<LocationGroup>>) {
        // Through resultCallback, so the callback gets the group array only when the server's code
        // is "ok".
        service.getSavedLocationList(authorization).enqueue(resultCallback(callback))
    }

    fun deleteLocationGroup(authorization: String, id: String, callback: ApiCallback<LocationGroup>) {
        service.deleteLocationGroup(authorization, id).enqueue(resultCallback(callback))
    }

    fun editGroupName(authorization: String, id: String, editGroup: EditGroup, callback: ApiCallback<LocationGroup>) {
        service.editGroupName(authorization, id, editGroup).enqueue(resultCallback(callback))
    }

    fun removePlaceFromGroup(authorization: String, removePlace: RemovePlace, callback: ApiCallback<LocationGroup>) {
        service.removePlaceFromGroup(authorization, removePlace).enqueue(resultCallback(callback))
    }

    fun updateEntiretyPlaceGroup(authorization: String, group: UpdateEntiretyPlaceGroup, callback: ApiCallback<LocationGroup>) {
        service.updateEntiretyPlaceGroup(authorization, group).enqueue(resultCallback(callback))
    }

    /**
     * A null location leaves the suggestions unbiased. The callback gets the whole response.
     */
    fun searchByAutoSuggest(text: String, location: String?, callback: ApiCallback<ApiResponse<List<Place>>>) {
        // With a location, the map-target endpoint is used so that suggestions lean toward that
        // point.
        val call = if (location == null) service.allLocations(text, key)
        else service.allLocationsWithMapTarget(text, key, location)
        // responseCallback counts any 2xx as success, so an answer such as "place_not_found" still
        // reaches onSuccess and the caller must check its code.
        call.enqueue(responseCallback(callback))
    }

    fun getAddressDetailByLatLng(lat: Double, lng: Double, callback: ApiCallback<ApiResponse<AddressDetail>>) {
        // Coordinates go as Double.toString text, for example 21.0285 becomes "21.0285"; values
        // below 0.001 come out in E notation, such as 1.0E-4.
        service.getAddressDetail(key, lat.toString(), lng.toString()).enqueue(responseCallback(callback))
    }

    /**
     * Success only for code "ok"; any other code goes to onError with the server's code and
     * message, a failed request with its HTTP status or exception message.
     */
    private fun <T> resultCallback(callback: ApiCallback<T>) = object : Callback<ApiResponse<T>> {
        override fun onResponse(call: Call<ApiResponse<T>>, response: Response<ApiResponse<T>>) {
            val body = response.body()
            // lowercase lets "OK" or "Ok" pass as well. A 2xx with a null body fails this test and
            // goes to onError.
            if (response.isSuccessful && body?.code?.lowercase() == "ok") {
                callback.onSuccess(body.result, body.message)
            } else {
                // For a 2xx with code "name_exist", onError gets "name_exist" and the server's
                // message. For a 500, Retrofit gives no body, so onError gets "500" and the HTTP
                // status message.
                callback.onError(body?.code ?: response.code().toString(), body?.message ?: response.message())
            }
        }

        override fun onFailure(call: Call<ApiResponse<T>>, t: Throwable) {
            // Network or parsing failures share the fixed code "failed"; the message may be null.
            callback.onError("failed", t.localizedMessage)
        }
    }

    /**
     * The callback receives the envelope itself, so this adapter fits only callbacks typed
     * ApiCallback<ApiResponse<T>>.
     */
    private fun <T> responseCallback(callback: ApiCallback<ApiResponse<T>>) = object : Callback<ApiResponse<T>> {
        override fun onResponse(call: Call<ApiResponse<T>>, response: Response<ApiResponse<T>>) {
            val body = response.body()
            if (response.isSuccessful) {
                // body can be null on a 2xx with an empty answer; onSuccess then gets null for
                // both arguments.
                callback.onSuccess(body, body?.message)
            } else {
                // No envelope fields are read here, because a non-2xx answer has no parsed body.
                callback.onError(response.code().toString(), response.message())
            }
        }

        override fun onFailure(call: Call<ApiResponse<T>>, t: Throwable) {
            callback.onError("failed", t.localizedMessage)
        }
    }
    //endregion

    //region Saved groups
    suspend fun addGroup(authorization: String, newGroup: NewGroup): ApiResponse<LocationGroup> =
        service.addGroup(authorization, newGroup)

    suspend fun savePlaceToGroup(authorization: String, savePlace: SavePlace): ApiResponse<Array<LocationGroup>> =
        service.savePlaceToGroup(authorization, savePlace)

    suspend fun saveLocationToGroup(authorization: String, saveLocation: SaveLocation): ApiResponse<Array<LocationGroup>> =
        service.saveLocationToGroup(authorization, saveLocation)

    suspend fun removeLocationFromGroup(authorization: String, removeLocation: RemoveLocation): ApiResponse<Array<LocationGroup>> =
        service.removeLocationFromGroup(authorization, removeLocation)

    suspend fun updatePlaceDescription(authorization: String, updatePlaceDescription: UpdatePlaceDescription): ApiResponse<LocationGroup> =
        service.updatePlaceDescription(authorization, updatePlaceDescription)

    suspend fun updateLocationInfo(authorization: String, updateLocationInfo: UpdateLocationInfo): ApiResponse<LocationGroup> =
        service.updateLocationInfo(authorization, updateLocationInfo)

    /**
     * Only result comes back. A non-"ok" answer yields whatever result the envelope held, possibly
     * null, and the caller cannot tell why.
     */
    suspend fun getPlaceGroupDetail(authorization: String, id: String): LocationGroup? =
        service.getPlaceGroupDetail(authorization, id).result
    //endregion

    //region Places, geocode and address levels
    suspend fun searchPlaceByText(text: String?, location: String?, types: Array<String>?, pageNumber: Int, pageSize: Int): ApiResponse<PlaceSearchResponse> =
        service.searchPlaceByText(text.orEmpty(), location.orEmpty(), types, pageNumber, pageSize)

    /**
     * Uses the app key rather than a user token, so no sign-in is needed.
     */
    suspend fun getPlaceDetail(id: String): Map4DBasePlace.PlaceDetail? = service.getPlaceDetail(id, key).result

    suspend fun getObjectDetail(id: String): Map4DBasePlace.BuildingDetail? = service.getObjectDetail(id).result

    /**
     * This endpoint returns a Call instead of suspending, so await() bridges it into the
     * coroutine.
     */
    suspend fun getUserInfo(authorization: String): UserInfo? = service.getUserInfo(authorization).await().result

    /**
     * Latitude goes before longitude, each as Double.toString text.
     */
    suspend fun getGeoCode(location: MFLocationCoordinate): GeoCodeInfo? =
        service.getGeoCode(key, location.latitude.toString(), location.longitude.toString()).result

    suspend fun getGeoCodeSuggestAddressComponent(location: MFLocationCoordinate): List<AddressComponent>? =
        service.getGeoCodeSuggestAddressComponent(key, location.latitude.toString(), location.longitude.toString()).result

    suspend fun getPlaceTypeCategory(): List<PlaceTypeOnline>? = service.getPlaceTypeCategory().result

    /**
     * The flow is cold: nothing is requested until it is collected, each collection sends a new
     * request, and errors surface in the collector.
     */
    fun searchObjects(accessToken: String, query: String, lat: Double?, lng: Double?): Flow<ApiResponse<List<ObjectModel>>> = flow {
        emit(service.searchObjects(accessToken, query, lat, lng))
    }

    suspend fun getAllProvinces(authorization: String): ApiResponse<Array<AddressInfo>> =
        service.getAllProvinces(authorization)

    /**
     * A null code or name is sent as an empty string rather than left out.
     */
    suspend fun getDistricts(authorization: String, provinceCode: String?, provinceName: String?): ApiResponse<Array<AddressInfo>> =
        service.getDistricts(authorization, provinceCode.orEmpty(), provinceName.orEmpty())

    suspend fun getSubDistricts(authorization: String, districtCode: String?, provinceName: String?, districtName: String?): ApiResponse<Array<AddressInfo>> =
        service.getSubDistricts(authorization, districtCode.orEmpty(), provinceName.orEmpty(), districtName.orEmpty())
    //endregion

    //region Place edits
    /**
     * Sends each file as a "files" part; the answer names the stored files.
     */
    suspend fun uploadPhoto(authorization: String, filePaths: List<String>): ApiResponse<List<PhotoDetail>> {
        // Files are not read here; RequestBody reads each file only when the request is written,
        // so a missing path fails at send time.
        val parts = filePaths.map { File(it) }.map {
            MultipartBody.Part.createFormData("files", it.name, RequestBody.create(MediaType.parse("image/*"), it))
        }
        return service.uploadImages(authorization, parts)
    }

    suspend fun requestAddNewPlaceByUser(authorization: String, requestPlaceEdit: RequestPlaceEdit): ApiResponse<Map4DBasePlace.PlaceEditModel> =
        service.requestAddNewPlaceByUser(authorization, requestPlaceEdit)

    /**
     * Sends to the update endpoint, so the model is expected to point at an edit request that
     * already exists.
     */
    suspend fun requestEditRequestByUser(authorization: String, editRequestModel: EditRequestModel): ApiResponse<Map4DBasePlace.PlaceEditModel> =
        service.updateEditRequestByUser(authorization, editRequestModel)

    suspend fun getPlaceEdit(authorization: String, id: String): ApiResponse<Map4DBasePlace.PlaceEditModel> =
        service.getPlaceEdit(authorization, id)

    /**
     * Sort is fixed to createdDate descending, so page 1 holds the newest requests; total in the
     * result counts all of them across pages.
     */
    suspend fun getPlaceEditList(authorization: String, pageNumber: Int, pageSize: Int): ApiResponse<MyPlaceEditList> =
        service.getPlaceEditList(authorization, "createdDate", "desc", pageNumber, pageSize)
    //endregion
}
