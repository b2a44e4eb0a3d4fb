/*
 * Replacement server, stand-in (stubs/): the smart-code API (SmartCodeService's host) can't be had
 * here. A smart code here is 12 characters (the length ScannerActivity takes from a scanned text) of
 * the base-32 alphabet below naming a grid cell of 2^30 x 2^30 cells over the globe (a few cm): the
 * first 30 bits number the cell's longitude band, the last 30 its latitude band.
 * GET /v1.0/api/smartcodes?location=lat,lng gives the code of the point's cell, ?code=… the cell's
 * centre; both carry the cell's corners and the area (sub-district, district, province) of the
 * nearest known address from BackendServer. No table of answers.
 */
package vn.tormerel.stubs

import com.google.gson.JsonObject

object SmartCodeServer {
    const val HOST = "api.codes.example"
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    private const val BITS = 30
    private const val CELLS = 1L shl BITS

    fun install() {
        StubServer.route(HOST, ::handle)
    }

    private fun handle(req: Request): Response {
        if (req.method != "GET" || req.path != "/v1.0/api/smartcodes") return Response(404, """{"code":"not_found"}""")
        req.query["location"]?.let { text ->
            val (lat, lng) = text.split(',').mapNotNull { it.trim().toDoubleOrNull() }.takeIf { it.size == 2 }
                ?: return fail("Not a location: $text")
            if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return fail("Out of range: $text")
            val x = ((lng + 180) / 360 * CELLS).toLong().coerceAtMost(CELLS - 1)
            val y = ((lat + 90) / 180 * CELLS).toLong().coerceAtMost(CELLS - 1)
            return answer(encode((x shl BITS) or y), x, y, point(lat, lng))
        }
        val code = req.query["code"]?.uppercase()?.filter { it != '-' && it != ' ' }.orEmpty()
        if (code.length != 12 || code.any { it !in ALPHABET }) return fail("Not a smart code: ${req.query["code"]}")
        val n = code.fold(0L) { acc, c -> acc * 32 + ALPHABET.indexOf(c) }
        val x = n shr BITS
        val y = n and (CELLS - 1)
        return answer(code, x, y, null)
    }

    private fun encode(n: Long) = (11 downTo 0).map { ALPHABET[((n shr (5 * it)) and 31).toInt()] }.joinToString("")

    /** The cell (x, y) of [code]: corners, centre, and the point asked for or else the centre. */
    private fun answer(code: String, x: Long, y: Long, location: JsonObject?): Response {
        fun corner(cx: Long, cy: Long) = point(cy * 180.0 / CELLS - 90, cx * 360.0 / CELLS - 180)
        val min = corner(x, y)
        val max = corner(x + 1, y + 1)
        val center = point((min["lat"].asDouble + max["lat"].asDouble) / 2, (min["lng"].asDouble + max["lng"].asDouble) / 2)
        val area = BackendServer.nearest(center).list("addressComponents").filter { it.str("type")!!.startsWith("admin_level") }
        val result = JsonObject().apply {
            add("min", min); add("max", max); add("center", center); add("location", location ?: center)
            addProperty("smartCode", code)
            addProperty("compoundCode", code.takeLast(5) + " " + area.drop(1).joinToString(", ") { it.str("name")!! })
            add("addresscompnent", jsonArray(area))
        }
        return Response(200, JsonObject().apply { addProperty("code", "ok"); add("result", result) }.toString())
    }

    private fun fail(message: String) = Response(200, JsonObject().apply {
        addProperty("code", "not_match"); addProperty("message", message)
    }.toString())
}
