package vn.tormerel.services

import org.json.JSONObject
import vn.tormerel.services.internal.coordinate
import vn.tormerel.types.MFLocationCoordinate

/**
 * A place found by a search: its id (for MFPlaceService.getDetail), name, address, location and
 * types.
 */
open class MFPlace internal constructor(json: JSONObject) {
    val id: String = json.getString("id")
    val name: String? = json.optString("name", null)
    val address: String? = json.optString("address", null)
    val location: MFLocationCoordinate? = json.optJSONObject("location")?.coordinate()
    val types: List<String> = json.optJSONArray("types")?.let { types ->
        (0 until types.length()).map { types.getString(it) }
    } ?: emptyList()
}
