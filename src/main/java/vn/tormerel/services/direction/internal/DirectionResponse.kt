/*
 * Parses the route endpoint's JSON into MFRoute objects. fromJson walks result.routes, and each
 * route passes through route, leg, step and quantity, so the tree is built from the innermost
 * values up. Required keys (result, routes, legs, steps, coordinates, lat and lng) are read with
 * get calls, which throw JSONException when a key is missing. Optional keys are read with opt
 * calls and become null instead.
 */
package vn.tormerel.services.direction.internal

import org.json.JSONObject
import vn.tormerel.services.direction.MFManeuver
import vn.tormerel.services.direction.MFRoute
import vn.tormerel.services.internal.coordinate
import vn.tormerel.services.internal.coordinates

/**
 * The answer of the route endpoint: {"result": {"routes": [...]}}. Each route has legs of steps,
 * snappedCoordinates, distance and duration ({"value", "text"}).
 */
internal class DirectionResponse(val routes: Array<MFRoute>) {
    companion object {
        fun fromJson(json: JSONObject): DirectionResponse {
            val routes = json.getJSONObject("result").getJSONArray("routes")
            return DirectionResponse(Array(routes.length()) { route(routes.getJSONObject(it)) })
        }

        private fun route(json: JSONObject): MFRoute {
            val legs = json.getJSONArray("legs")
            return MFRoute(
                (0 until legs.length()).map { leg(legs.getJSONObject(it)) },
                json.optJSONArray("snappedCoordinates")?.coordinates()?.toTypedArray(),
                quantity(json.optJSONObject("distance")),
                quantity(json.optJSONObject("duration"))
            )
        }

        private fun leg(json: JSONObject): MFRoute.Leg {
            val steps = json.getJSONArray("steps")
            return MFRoute.Leg(
                (0 until steps.length()).map { step(steps.getJSONObject(it)) },
                json.optJSONObject("endCoordinate")?.coordinate()
            )
        }

        /**
         * optString gives an empty string for a missing maneuver. fromValue matches no entry to
         * it, so the step's maneuver is null.
         */
        private fun step(json: JSONObject) = MFRoute.Step(
            json.getJSONArray("coordinates").coordinates(),
            MFManeuver.fromValue(json.optString("maneuver")),
            json.optString("instruction", null),
            quantity(json.optJSONObject("distance")),
            quantity(json.optJSONObject("duration"))
        )

        /**
         * A missing object gives a null Quantity. An object without "value" gives a Quantity whose
         * value is null, and a missing "text" falls back to null rather than an empty string.
         */
        private fun quantity(json: JSONObject?) = json?.let {
            MFRoute.Quantity(if (it.has("value")) it.getDouble("value") else null, it.optString("text", null))
        }
    }
}
