package vn.tormerel.services.geocode.internal.model

import org.json.JSONObject

/** Named by ServiceExecute only; no service of this library asks for it. Keeps the raw result. */
internal class GeocodeResponse(val result: JSONObject?) {
    companion object {
        fun fromJson(json: JSONObject) = GeocodeResponse(json.optJSONObject("result"))
    }
}
