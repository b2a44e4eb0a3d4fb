/*
 * Declares the map server's HTTP endpoints as a Retrofit interface, so each method is just a path,
 * an HTTP verb and where each argument goes (header, query, path segment, body or multipart part).
 * When built through BaseService, Gson turns bodies into JSON and parses every reply into an
 * ApiResponse wrapper, then serverInterceptor hands each full URL to ServerSetting.url before it
 * is sent. Suspend methods return the parsed body directly and throw on a non-2xx status. Methods
 * returning Call do nothing until the caller runs execute or enqueue, and enqueue callbacks come
 * on the main thread.
 */
package vn.tormerel.app.networks

import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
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

/*
    This interface has all request
 */
interface GetDataService {
    //region Region location-suggestion
    /**
     * Get all provinces
     * @param authorization Authentication key
     */
    @GET("/map/country/province/all")
    suspend fun getAllProvinces(
        @Header("Authorization") authorization: String
    ): ApiResponse<Array<AddressInfo>>

    /**
     * Get all districts of a province
     * @param authorization Authentication key
     * @param provinceCode Province code
     * @param provinceName Province name
    */
    @GET("/map/country/district")
    suspend fun getDistricts(
        @Header("Authorization") authorization: String,
        @Query("provinceCode") provinceCode: String,
        @Query("provinceName") provinceName: String
    ): ApiResponse<Array<AddressInfo>>

    /**
     * Get all subdistricts of a district
     * @param authorization Authentication key
     * @param districtCode District code
     * @param provinceName Province name
     * @param districtName District name
    */
    @GET("/map/country/subdistrict")
    suspend fun getSubDistricts(
        @Header("Authorization") authorization: String,
        @Query("districtCode") districtCode: String,
        @Query("provinceName") provinceName: String,
        @Query("districtName") districtName: String
    ): ApiResponse<Array<AddressInfo>>
    //endregion

    @GET("/map/autosuggest")
    fun allLocations(
        @Query("text") text: String,
        @Query("key") key: String
    ): Call<ApiResponse<List<Place>>>

    /**
     * Same endpoint as allLocations plus a location query; since every argument is a non-null
     * String, all three parameters are always sent.
     */
    @GET("/map/autosuggest")
    fun allLocationsWithMapTarget(
        @Query("text") text: String,
        @Query("key") key: String,
        @Query("location") location: String
    ): Call<ApiResponse<List<Place>>>

    /**
     * Needs the Authorization header, while the autosuggest and place lookups above identify
     * themselves only with the key query parameter.
     */
    @GET("/map/place-group")
    fun getSavedLocationList(
        @Header("Authorization") authorization: String
    ): Call<ApiResponse<Array<LocationGroup>>>

    @GET("/map/user/info")
    fun getUserInfo(
        @Header("Authorization") authorization: String
    ): Call<ApiResponse<UserInfo>>

    /**
     * Retrofit URL-encodes the id before putting it into {id}, so an id holding a slash stays a
     * single path segment.
     */
    @GET("/map/place/{id}")
    fun getPlace(
        @Path("id") id: String,
        @Query("key") key: String
    ): Call<ApiResponse<Place>>

    /**
     * Replies with one LocationGroup rather than a list.
     */
    @DELETE("/map/place-group/{id}")
    fun deleteLocationGroup(
        @Header("Authorization") authorization: String,
        @Path("id") id: String
    ): Call<ApiResponse<LocationGroup>>

    /**
     * Gson serializes the EditGroup body to JSON; the group is named only by the path id, not by
     * anything in the body.
     */
    @PUT("/map/place-group/{id}")
    fun editGroupName(
        @Header("Authorization") authorization: String,
        @Path("id") id: String,
        @Body editGroup: EditGroup
    ): Call<ApiResponse<LocationGroup>>

    /**
     * As a suspend function it suspends instead of blocking, so it is called from a coroutine, and
     * an HTTP error surfaces as an exception rather than as an ApiResponse.
     */
    @POST("/map/place-group")
    suspend fun addGroup(
        @Header("Authorization") authorization: String,
        @Body newGroup: NewGroup
    ): ApiResponse<LocationGroup>

    /**
     * Returns a Call, unlike the suspend group mutations around it, so the caller must enqueue or
     * execute it.
     */
    @POST("/map/place-group/update-entirety-place-group")
    fun updateEntiretyPlaceGroup(
        @Header("Authorization") authorization: String,
        @Body updateEntiretyPlaceGroup: UpdateEntiretyPlaceGroup
    ): Call<ApiResponse<LocationGroup>>

    @POST("/map/place-group/update-location-info")
    suspend fun updateLocationInfo(
        @Header("Authorization") authorization: String,
        @Body updateLocationInfo: UpdateLocationInfo
    ): ApiResponse<LocationGroup>

    @POST("/map/place-group/remove-place")
    fun removePlaceFromGroup(
        @Header("Authorization") authorization: String,
        @Body removePlace: RemovePlace
    ): Call<ApiResponse<LocationGroup>>

    /**
     * Replies with an array of groups, whereas removePlaceFromGroup replies with a single group.
     */
    @POST("/map/place-group/remove-location")
    suspend fun removeLocationFromGroup(
        @Header("Authorization") authorization: String,
        @Body removeLocation: RemoveLocation
    ): ApiResponse<Array<LocationGroup>>

    /**
     * Like saveLocationToGroup, this replies with an array of groups rather than one.
     */
    @POST("/map/place-group/save-place-to-list-group")
    suspend fun savePlaceToGroup(
        @Header("Authorization") authorization: String,
        @Body savePlace: SavePlace
    ): ApiResponse<Array<LocationGroup>>

    @POST("/map/place-group/save-location")
    suspend fun saveLocationToGroup(
        @Header("Authorization") authorization: String,
        @Body saveLocation: SaveLocation
    ): ApiResponse<Array<LocationGroup>>

    @POST("/map/place-group/update-place-description")
    suspend fun updatePlaceDescription(
        @Header("Authorization") authorization: String,
        @Body updatePlaceDescription: UpdatePlaceDescription
    ): ApiResponse<LocationGroup>

    @GET("/map/place-group/detail/{id}")
    suspend fun getPlaceGroupDetail(
        @Header("Authorization") authorization: String,
        @Path("id") id: String
    ): ApiResponse<LocationGroup>

    /**
     * Calls the same geocode endpoint as getGeoCode but parses the reply as AddressDetail and
     * returns a Call. Its leading slash resolves the path from the host root, whereas getGeoCode's
     * relative path keeps the base URL's path.
     */
    @GET("/map/geocode")
    fun getAddressDetail(
        @Query("key") key: String,
        @Query("lat") lat: String,
        @Query("lng") lng: String
    ): Call<ApiResponse<AddressDetail>>

    /**
     * Differs from getPlace by the extra detail segment and by parsing into
     * Map4DBasePlace.PlaceDetail.
     */
    @GET("/map/place/detail/{id}")
    suspend fun getPlaceDetail(
        @Path("id") id: String,
        @Query("key") key: String
    ): ApiResponse<Map4DBasePlace.PlaceDetail>

    /**
     * Retrofit repeats the query for each array element, so types of ["a","b"] sends
     * types=a&types=b. A null types, pageNumber or pageSize leaves that parameter out.
     */
    @GET("/map/v2/search/place")
    suspend fun searchPlaceByText(
        @Query("text") text: String,
        @Query("location") location: String,
        @Query("types") types: Array<String>? = null,
        @Query("pageNumber") pageNumber: Int?,
        @Query("pageSize") pageSize: Int?
    ): ApiResponse<PlaceSearchResponse>

    /**
     * Same search endpoint, but it also sends key and takes no paging parameters.
     */
    @GET("/map/v2/search/place")
    suspend fun searchPlaceByTextWithMapTarget(
        @Query("text") text: String,
        @Query("key") key: String,
        @Query("location") location: String,
        @Query("types") types: Array<String>? = null
    ): ApiResponse<PlaceSearchResponse>


    /**
     * The relative path keeps the base URL's path. A null lat or lng is left out of the query, and
     * radius is 2000 unless given. The keyword query carries the Kotlin argument named text.
     */
    @GET("map/object/search")
    suspend fun searchObjects(
        @Header("Authorization") authorization: String,
        @Query("keyword") text: String,
        @Query("lat") lat: Double?,
        @Query("lng") lng: Double?,
        @Query("radius") radius: Int = 2000
    ): ApiResponse<List<ObjectModel>>

    @GET("map/geocode")
    suspend fun getGeoCode(
        @Query("key") key: String,
        @Query("lat") lat: String,
        @Query("lng") lng: String
    ): ApiResponse<GeoCodeInfo>

    @GET("/map/geocode/suggest-address-component")
    suspend fun getGeoCodeSuggestAddressComponent(
        @Query("key") key: String,
        @Query("lat") lat: String,
        @Query("lng") lng: String
    ): ApiResponse<List<AddressComponent>>

    /**
     * Takes no arguments, so it sends neither an Authorization header nor a key.
     */
    @GET("/map/place/types")
    suspend fun getPlaceTypeCategory(): ApiResponse<List<PlaceTypeOnline>>

    /**
     * Sends no authentication at all, unlike searchObjects, which needs the Authorization header.
     */
    @GET("map/object/detail/{id}")
    suspend fun getObjectDetail(
        @Path("id") id: String
    ): ApiResponse<Map4DBasePlace.BuildingDetail>

    /**
     * POST creates a place edit and PUT to the same path updates one; both reply with the
     * resulting PlaceEditModel.
     */
    @POST("map/place-edit")
    suspend fun requestAddNewPlaceByUser(
        @Header("Authorization") authorization: String,
        @Body suggestAddNewPlace: RequestPlaceEdit
    ): ApiResponse<Map4DBasePlace.PlaceEditModel>

    @PUT("map/place-edit")
    suspend fun updateEditRequestByUser(
        @Header("Authorization") authorization: String,
        @Body editRequestModel: EditRequestModel
    ): ApiResponse<Map4DBasePlace.PlaceEditModel>

    @Multipart
    @POST("map/file/list-images")
    suspend fun uploadImages(
        @Header("Authorization") authorization: String,
        @Part files: List<MultipartBody.Part>
    ): ApiResponse<List<PhotoDetail>>

    /**
     * Unlike the other place-edit calls, this path has a leading slash, so it drops the base URL's
     * path.
     */
    @GET("/map/place-edit/{id}")
    suspend fun getPlaceEdit(
        @Header("Authorization") authorization: String,
        @Path("id") id: String
    ): ApiResponse<Map4DBasePlace.PlaceEditModel>

    /**
     * The paging parameters are non-null Ints, so when omitted they are still sent, as
     * pageNumber=0 and pageSize=0.
     */
    @GET("map/place-edit/my-list")
    suspend fun getPlaceEditList(
        @Header("Authorization") authorization: String,
        @Query("sortColumn") sortColumn: String,
        @Query("sortType") sortType: String,
        @Query("pageNumber") pageNumber: Int = 0,
        @Query("pageSize") pageSize: Int = 0
    ): ApiResponse<MyPlaceEditList>

}
