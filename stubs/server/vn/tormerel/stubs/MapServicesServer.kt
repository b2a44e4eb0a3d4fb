/*
 * Replacement server, stand-in (stubs/): the map-services server (host services.mapservice.example)
 * that vn.tormerel.services calls can't be had here. This answers its route and place endpoints
 * on StubServer: routes are worked out from each request's points, mode and weighting; places
 * come from map-services-places.json beside this file (read from the project directory).
 * Start it with MapServicesServer.install() and then StubServer.start().
 */
package vn.tormerel.stubs

import java.io.File
import java.net.URLDecoder
import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject
import vn.tormerel.types.MFLocationCoordinate

object MapServicesServer {
    const val HOST = "services.mapservice.example"
    private val sdkHeaders = listOf("sdk-platform", "sdk-version", "sdk-signature")

    /** km/h on ordinary roads; the weighting's road factor scales it. */
    private val speeds = mapOf("car" to 40.0, "bike" to 30.0, "foot" to 5.0)

    /** SHORTEST (0) keeps to small streets, FASTEST (1) to main roads, BALANCE (2) between. */
    private val roadFactors = listOf(0.8, 1.25, 1.0)

    private val places: List<JSONObject> by lazy {
        val array = JSONArray(File("stubs/server/vn/tormerel/stubs/map-services-places.json").readText())
        (0 until array.length()).map { array.getJSONObject(it) }
    }

    fun install() = StubServer.route(HOST, ::answer)

    private fun answer(req: Request): Response {
        if (req.query["key"].isNullOrEmpty()) return error(401, "access key missing")
        if (sdkHeaders.any { req.header(it).isNullOrEmpty() }) return error(401, "sdk headers missing")
        return try {
            when {
                req.path == "/v1/route" -> ok(JSONObject().put("routes", routes(req.query)))
                req.path == "/v1/place/text-search" -> ok(textSearch(req.query["text"].orEmpty()))
                req.path == "/v1/place/nearby-search" -> ok(nearbySearch(point(req.query["location"]), number(req.query["radius"])))
                req.path == "/v1/place/viewbox-search" -> ok(viewboxSearch(point(req.query["southwest"]), point(req.query["northeast"])))
                req.path.startsWith("/v1/place/detail/") -> {
                    val id = URLDecoder.decode(req.path.removePrefix("/v1/place/detail/"), "UTF-8")
                    places.firstOrNull { it.getString("id") == id }?.let { ok(it) } ?: error(404, "no place $id")
                }
                else -> error(404, "no such endpoint")
            }
        } catch (e: IllegalArgumentException) {
            error(400, e.message ?: "bad request")
        }
    }

    private fun ok(result: Any) = Response(200, JSONObject().put("result", result).toString())

    private fun error(status: Int, message: String) = Response(status, JSONObject().put("message", message).toString())

    private fun number(value: String?): Double = value?.toDoubleOrNull() ?: throw IllegalArgumentException("number expected: $value")

    private fun point(value: String?): MFLocationCoordinate {
        val parts = value.orEmpty().split(',')
        require(parts.size == 2) { "lat,lng expected: $value" }
        return MFLocationCoordinate(number(parts[0]), number(parts[1]))
    }

    private fun location(place: JSONObject) = place.getJSONObject("location").let { MFLocationCoordinate(it.getDouble("lat"), it.getDouble("lng")) }

    // Places

    private fun plain(text: String) =
        Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").replace('đ', 'd')

    /** Every word of the text, accents aside, in the name or the address. */
    private fun textSearch(text: String): JSONArray {
        val words = plain(text).split(' ').filter { it.isNotBlank() }
        require(words.isNotEmpty()) { "text missing" }
        return JSONArray(places.filter { place ->
            val haystack = plain(place.getString("name") + " " + place.optString("address"))
            words.all { it in haystack }
        })
    }

    private fun nearbySearch(center: MFLocationCoordinate, radius: Double) = JSONArray(
        places.map { it to location(it).distance(center) }.filter { it.second <= radius }.sortedBy { it.second }.map { it.first }
    )

    private fun viewboxSearch(southwest: MFLocationCoordinate, northeast: MFLocationCoordinate) = JSONArray(places.filter {
        val point = location(it)
        point.latitude in southwest.latitude..northeast.latitude && point.longitude in southwest.longitude..northeast.longitude
    })

    // Routes

    /** The requested weighting's route (fastest by default), then the others in their fixed order. */
    private fun routes(query: Map<String, String>): JSONArray {
        val origin = point(query["origin"])
        val destination = point(query["destination"])
        val speed = speeds[query["mode"] ?: "car"] ?: throw IllegalArgumentException("unknown mode ${query["mode"]}")
        val vietnamese = query["language"] != "en"
        val first = query["weighting"]?.toIntOrNull() ?: 1
        require(first in roadFactors.indices) { "unknown weighting $first" }
        val order = listOf(first) + roadFactors.indices.filter { it != first }
        return JSONArray(order.map { route(origin, destination, it, speed * roadFactors[it] / 3.6, vietnamese) })
    }

    /**
     * The legs between the ends: SHORTEST goes straight, FASTEST along a corner, BALANCE by a
     * middle street with two turns. Stretches under a metre are left out.
     */
    private fun segments(origin: MFLocationCoordinate, destination: MFLocationCoordinate, weighting: Int): List<Pair<MFLocationCoordinate, MFLocationCoordinate>> {
        val middle = (origin.latitude + destination.latitude) / 2
        val corners = when (weighting) {
            0 -> emptyList()
            1 -> listOf(MFLocationCoordinate(origin.latitude, destination.longitude))
            else -> listOf(MFLocationCoordinate(middle, origin.longitude), MFLocationCoordinate(middle, destination.longitude))
        }
        return (listOf(origin) + corners + destination).zipWithNext().filter { it.first.distance(it.second) >= 1.0 }
    }

    private fun route(origin: MFLocationCoordinate, destination: MFLocationCoordinate, weighting: Int, speed: Double, vietnamese: Boolean): JSONObject {
        val steps = JSONArray()
        var distance = 0.0
        var heading: Double? = null
        segments(origin, destination, weighting).forEach { (from, to) ->
            val length = from.distance(to)
            val bearing = bearing(from, to)
            val maneuver = heading?.let { turn(bearing - it) }
            val instruction = if (maneuver == null) headText(bearing, vietnamese) else words(vietnamese).getValue(maneuver)
            steps.put(step(line(from, to, length), maneuver ?: "straight", instruction, length, length / speed, vietnamese))
            distance += length
            heading = bearing
        }
        steps.put(step(listOf(destination), "finish", words(vietnamese).getValue("finish"), 0.0, 0.0, vietnamese))
        return JSONObject()
            .put("distance", quantity(distance, distanceText(distance, vietnamese)))
            .put("duration", quantity(distance / speed, durationText(distance / speed, vietnamese)))
            .put("snappedCoordinates", coordinates(listOf(origin, destination)))
            .put("legs", JSONArray().put(JSONObject().put("steps", steps).put("endCoordinate", coordinate(destination))))
    }

    private fun step(points: List<MFLocationCoordinate>, maneuver: String, instruction: String, metres: Double, seconds: Double, vietnamese: Boolean) =
        JSONObject()
            .put("coordinates", coordinates(points))
            .put("maneuver", maneuver)
            .put("instruction", instruction)
            .put("distance", quantity(metres, distanceText(metres, vietnamese)))
            .put("duration", quantity(seconds, durationText(seconds, vietnamese)))

    /** Points every 200 m or so from the start of a stretch, its end left to the next step. */
    private fun line(from: MFLocationCoordinate, to: MFLocationCoordinate, length: Double): List<MFLocationCoordinate> {
        val pieces = ceil(length / 200).toInt().coerceIn(1, 20)
        return (0 until pieces).map {
            val t = it.toDouble() / pieces
            MFLocationCoordinate(from.latitude + (to.latitude - from.latitude) * t, from.longitude + (to.longitude - from.longitude) * t)
        }
    }

    /** Degrees clockwise from north. */
    private fun bearing(from: MFLocationCoordinate, to: MFLocationCoordinate): Double {
        val lat1 = Math.toRadians(from.latitude)
        val lat2 = Math.toRadians(to.latitude)
        val dLng = Math.toRadians(to.longitude - from.longitude)
        val y = sin(dLng) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLng)
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    private fun turn(change: Double): String {
        val delta = ((change % 360) + 540) % 360 - 180
        val side = if (delta > 0) "right" else "left"
        return when {
            abs(delta) < 10 -> "straight"
            abs(delta) < 45 -> "turn-slight-$side"
            abs(delta) < 135 -> "turn-$side"
            else -> "turn-sharp-$side"
        }
    }

    private fun words(vietnamese: Boolean) = if (vietnamese) mapOf(
        "straight" to "Đi thẳng", "turn-left" to "Rẽ trái", "turn-right" to "Rẽ phải",
        "turn-slight-left" to "Chếch sang trái", "turn-slight-right" to "Chếch sang phải",
        "turn-sharp-left" to "Rẽ gắt sang trái", "turn-sharp-right" to "Rẽ gắt sang phải", "finish" to "Đến nơi"
    ) else mapOf(
        "straight" to "Continue straight", "turn-left" to "Turn left", "turn-right" to "Turn right",
        "turn-slight-left" to "Bear left", "turn-slight-right" to "Bear right",
        "turn-sharp-left" to "Turn sharp left", "turn-sharp-right" to "Turn sharp right", "finish" to "Arrive at the destination"
    )

    private fun headText(bearing: Double, vietnamese: Boolean): String {
        val point = ((bearing + 22.5) / 45).toInt() % 8
        return if (vietnamese) "Đi về hướng " + listOf("bắc", "đông bắc", "đông", "đông nam", "nam", "tây nam", "tây", "tây bắc")[point]
        else "Head " + listOf("north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest")[point]
    }

    private fun distanceText(metres: Double, vietnamese: Boolean) =
        if (metres < 1000) "${metres.roundToLong()} m"
        else String.format(if (vietnamese) Locale("vi") else Locale.US, "%.1f km", metres / 1000)

    private fun durationText(seconds: Double, vietnamese: Boolean): String {
        val minutes = ceil(seconds / 60).toLong()
        return when {
            minutes < 60 && vietnamese -> "$minutes phút"
            minutes < 60 -> "$minutes min"
            vietnamese -> "${minutes / 60} giờ ${minutes % 60} phút"
            else -> "${minutes / 60} h ${minutes % 60} min"
        }
    }

    private fun quantity(value: Double, text: String) = JSONObject().put("value", value).put("text", text)

    private fun coordinate(point: MFLocationCoordinate) = JSONObject().put("lat", point.latitude).put("lng", point.longitude)

    private fun coordinates(points: List<MFLocationCoordinate>) = JSONArray(points.map { coordinate(it) })
}
