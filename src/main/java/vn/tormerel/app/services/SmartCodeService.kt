/*
 * Looks up location data for a smart code, or a smart code for a location, through the API
 * interface that BaseService provides as service. The code lookup runs asynchronously and reports
 * through an ApiCallback, while the location lookup is a suspend call that returns the raw
 * response.
 */
package vn.tormerel.app.services

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import vn.tormerel.app.models.ApiResponse
import vn.tormerel.app.models.SmartCodeInfo
import vn.tormerel.app.networks.ApiCallback
import vn.tormerel.app.networks.BaseService
import vn.tormerel.app.networks.SmartCodeAPI

class SmartCodeService : BaseService<SmartCodeAPI>(SmartCodeAPI::class.java) {

    override fun baseUrl() = "https://api.codes.example"

    /**
     * Reports each outcome once: onSuccess when the HTTP call succeeds and the body has a result,
     * and onError in every other case.
     */
    fun searchSmartCode(smartCode: String, smartCodeCallback: ApiCallback<SmartCodeInfo>) {
        service.getLocationFromSmartCode(smartCode)
            .enqueue(object : Callback<ApiResponse<SmartCodeInfo>> {
                override fun onFailure(
                    call: Call<ApiResponse<SmartCodeInfo>>,
                    t: Throwable
                ) {
                    // The message can be null, so the code falls back to the throwable's
                    // toString() and is never null.
                    smartCodeCallback.onError(t.localizedMessage ?: t.toString(), t.localizedMessage)
                }

                override fun onResponse(
                    call: Call<ApiResponse<SmartCodeInfo>>,
                    response: Response<ApiResponse<SmartCodeInfo>>
                ) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        val result = body.result
                        if (result != null) {
                            smartCodeCallback.onSuccess(result, null)
                        } else {
                            // The HTTP call succeeded but carried no result, so the server's own
                            // code and message are passed on, with "Failed" when there is no code.
                            smartCodeCallback.onError(body.code ?: "Failed", body.message)
                        }
                    } else {
                        // A non-2xx status, or a 2xx with no body, reports the HTTP status number
                        // as the code, for example "500".
                        smartCodeCallback.onError(response.code().toString(), response.message())
                    }
                }
            })
    }

    /**
     * Runs the blocking service call on the IO dispatcher and returns the response without
     * checking it, so callers must inspect result themselves.
     */
    suspend fun searchLocation(location: String): ApiResponse<SmartCodeInfo> = withContext(Dispatchers.IO) {
        return@withContext service.getSmartCodeFromLocation(location)
    }
}
