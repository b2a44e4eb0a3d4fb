package vn.tormerel.services.distancematrix.internal.model

import org.json.JSONObject

/** Named by ServiceExecute only; no service of this library asks for it. Keeps the raw result. */
internal class DistanceMatrixResponse(val result: JSONObject?) {
    companion object {
        fun fromJson(json: JSONObject) = DistanceMatrixResponse(json.optJSONObject("result"))
    }
}
