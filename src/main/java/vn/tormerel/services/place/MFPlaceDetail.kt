package vn.tormerel.services.place

import org.json.JSONObject
import vn.tormerel.services.MFPlace

/** The full record of one place, as MFPlaceService.getDetail gives it. */
class MFPlaceDetail internal constructor(json: JSONObject) : MFPlace(json)
