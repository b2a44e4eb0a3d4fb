package vn.tormerel.services.autosuggest.internal.model

import org.json.JSONObject

/** Named by ServiceExecute only; no service of this library asks for it. Keeps the raw result. */
internal class AutoSuggestResponse(val result: JSONObject?) {
    companion object {
        fun fromJson(json: JSONObject) = AutoSuggestResponse(json.optJSONObject("result"))
    }
}
