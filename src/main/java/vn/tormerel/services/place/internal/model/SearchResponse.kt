/*
 * Parses a place search answer: each element of the result array becomes an MFPlace, in the
 * server's order.
 */
package vn.tormerel.services.place.internal.model

import org.json.JSONObject
import vn.tormerel.services.MFPlace

/** The answer of the place searches: {"result": [place, ...]}. */
internal class SearchResponse(val places: Array<MFPlace>) {
    companion object {
        fun fromJson(json: JSONObject): SearchResponse {
            val places = json.getJSONArray("result")
            // A missing result array throws JSONException; an empty array gives an empty array of
            // places.
            return SearchResponse(Array(places.length()) { MFPlace(places.getJSONObject(it)) })
        }
    }
}
