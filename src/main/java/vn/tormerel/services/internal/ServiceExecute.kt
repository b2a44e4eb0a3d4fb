/*
 * Performs one blocking HTTPS GET and turns the JSON body into the response model named by the
 * class passed in. Headers carry the SDK platform, a fixed version and the caller's signature. The
 * body is read whole into one string and handed to the matching fromJson parser. Every outcome,
 * including exceptions, becomes a RequestResult holding the status code and either an error
 * message or the parsed value.
 */
package vn.tormerel.services.internal

import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import vn.tormerel.services.autosuggest.internal.model.AutoSuggestResponse
import vn.tormerel.services.direction.internal.DirectionResponse
import vn.tormerel.services.distancematrix.internal.model.DistanceMatrixResponse
import vn.tormerel.services.geocode.internal.model.GeocodeResponse
import vn.tormerel.services.place.internal.model.PlaceDetailResponse
import vn.tormerel.services.place.internal.model.SearchResponse

internal class ServiceExecute<T : Any>(private val type: Class<T>) {
    private val okCode = HttpsURLConnection.HTTP_OK

    fun execute(url: String, generateSignature: String): RequestResult<T> {
        var urlConnection: HttpsURLConnection? = null
        var reader: BufferedReader? = null

        // Stays -1 if opening or sending the request throws before a status arrives, so callers
        // can tell no response apart from an HTTP error.
        var responseCode = -1

        try {
            urlConnection = URL(url).openConnection() as HttpsURLConnection
            urlConnection.requestMethod = "GET"
            urlConnection.setRequestProperty("Accept", "application/json")
            urlConnection.setRequestProperty("sdk-platform", "AndroidApps")
            urlConnection.setRequestProperty("sdk-version", "1.0.0")
            urlConnection.setRequestProperty("sdk-signature", generateSignature)
            responseCode = urlConnection.responseCode

            if (responseCode == okCode) {
                val inputStream = urlConnection.inputStream
                val bufferedInputStream = BufferedInputStream(inputStream)
                reader = BufferedReader(InputStreamReader(bufferedInputStream))
                var inputLine: String?
                var result = ""
                inputLine = reader.readLine()

                while (inputLine != null) {
                    // Lines are joined with their line breaks dropped, which the JSON parsing does
                    // not need.
                    result += inputLine
                    inputLine = reader.readLine()
                }

                // A type with no branch here yields null, and type.cast(null) passes it through,
                // so the result has a 200 code but no value.
                val response: Any? = when (type) {
                    DirectionResponse::class.java -> DirectionResponse.fromJson(JSONObject(result))
                    SearchResponse::class.java -> SearchResponse.fromJson(JSONObject(result))
                    DistanceMatrixResponse::class.java -> DistanceMatrixResponse.fromJson(JSONObject(result))
                    GeocodeResponse::class.java -> GeocodeResponse.fromJson(JSONObject(result))
                    AutoSuggestResponse::class.java -> AutoSuggestResponse.fromJson(JSONObject(result))
                    PlaceDetailResponse::class.java -> PlaceDetailResponse.fromJson(JSONObject(result))
                    else -> null
                }

                return RequestResult(responseCode, null, type.cast(response))
            } else {
                return RequestResult(responseCode, urlConnection.responseMessage, null)
            }
        } catch (e: Exception) {
            Log.e("Map4D Network", e.localizedMessage ?: e.toString())
            // JSONObject parse failures also land here, reported with whatever status code was
            // already read.
            return RequestResult(responseCode, "Something went wrong", null)
        } finally {
            reader?.close()
            urlConnection?.disconnect()
        }
    }
}
