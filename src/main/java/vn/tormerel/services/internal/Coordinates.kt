package vn.tormerel.services.internal

import org.json.JSONArray
import org.json.JSONObject
import vn.tormerel.types.MFLocationCoordinate

/** A point as the services write it: {"lat": …, "lng": …}. */
internal fun JSONObject.coordinate() = MFLocationCoordinate(getDouble("lat"), getDouble("lng"))

internal fun JSONArray.coordinates(): List<MFLocationCoordinate> =
    (0 until length()).map { getJSONObject(it).coordinate() }

/** The form of a point in a request: "lat,lng". */
internal fun MFLocationCoordinate.toParameter() = "$latitude,$longitude"
