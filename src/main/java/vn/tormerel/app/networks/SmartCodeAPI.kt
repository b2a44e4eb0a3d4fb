package vn.tormerel.app.networks

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query
import vn.tormerel.app.models.ApiResponse
import vn.tormerel.app.models.SmartCodeInfo

/**
 * Both methods query one endpoint and differ only in the parameter sent.
 */
interface SmartCodeAPI {
    @GET("/v1.0/api/smartcodes")
    suspend fun getSmartCodeFromLocation(
        @Query("location") location: String
    ): ApiResponse<SmartCodeInfo>

    @GET("/v1.0/api/smartcodes")
    fun getLocationFromSmartCode(
        @Query("code") code: String
    ): Call<ApiResponse<SmartCodeInfo>>

}
