package vn.tormerel.services.place.internal.model

import org.json.JSONObject
import vn.tormerel.services.place.MFPlaceDetail

/** The answer of the detail endpoint: {"result": place}. */
internal class PlaceDetailResponse(val place: MFPlaceDetail) {
    companion object {
        fun fromJson(json: JSONObject) = PlaceDetailResponse(MFPlaceDetail(json.getJSONObject("result")))
    }
}
