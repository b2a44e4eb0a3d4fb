/*
 * Replacement server, stand-in (stubs/): the app's backend (the host of BuildConfig.placeServiceHost)
 * can't be had here. It answers the endpoints of GetDataService over an in-memory store seeded from
 * backend-seed.json beside this file: saved groups per user, places (detail, autosuggest, paged text
 * search), geocoding to the nearest known address, provinces/districts/sub-districts, place types,
 * map objects, place-edit requests, photo upload, the images (uploaded ones and the seed's, from
 * backend-photos/ beside it, also on the other hosts the code's image addresses name) and user info.
 * Endpoints that take an Authorization header need a Bearer token issued by SignInServer (else 401).
 * Every other outcome is HTTP 200 with {code, message, result}: code "ok", or the error code the app
 * tells apart.
 */
package vn.tormerel.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.URLConnection
import java.net.URLDecoder
import java.text.Normalizer
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Answers every request for the backend host and the image hosts through one handle call, run
 * under the object's lock. install must run before any request. It parses the seed and expands
 * objects first, then places, because a place's object name is looked up among the objects. It
 * then registers the routes, and each later call starts the groups and edits over from the seed.
 * handle turns the path into a route key with {id}. Searches, places, geocoding, objects and
 * images are answered without a token; every other route needs a known token and reads or changes
 * the in-memory groups and edit requests.
 */
fun JsonObject.str(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString
fun JsonObject.obj(name: String): JsonObject? = get(name)?.takeIf { it.isJsonObject }?.asJsonObject
fun JsonObject.list(name: String): List<JsonObject> =
    get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }.orEmpty()
fun JsonObject.strings(name: String): List<String> =
    get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()
fun jsonArray(items: Iterable<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }

/** Great-circle distance in metres between two {lat, lng} points. */
fun distance(a: JsonObject, b: JsonObject): Double {
    val r = Math.toRadians(1.0)
    val dLat = (b["lat"].asDouble - a["lat"].asDouble) * r
    val dLng = (b["lng"].asDouble - a["lng"].asDouble) * r
    val h = sin(dLat / 2).pow(2) + cos(a["lat"].asDouble * r) * cos(b["lat"].asDouble * r) * sin(dLng / 2).pow(2)
    return 2 * 6371000.0 * asin(sqrt(h))
}

fun point(lat: Double, lng: Double) = JsonObject().apply { addProperty("lat", lat); addProperty("lng", lng) }

object BackendServer {
    const val HOST = "api-app.mapservice.example"
    /** The other hosts the code's image addresses name. */
    private val imageHosts = listOf("api.example", "api.app-backend.example", "api-app.example", "files.example")
    private val seedFile = File("stubs/server/vn/tormerel/stubs/backend-seed.json")

    lateinit var users: List<JsonObject>
        private set
    private lateinit var provinces: List<JsonObject>
    private lateinit var placeTypes: JsonArray
    private lateinit var objects: List<JsonObject>
    private lateinit var places: List<JsonObject>
    private lateinit var groups: MutableList<JsonObject>
    private lateinit var edits: MutableList<JsonObject>
    private val photoDir = File(System.getProperty("java.io.tmpdir"), "tormerel-photos")
    private val seedPhotoDir = File("stubs/server/vn/tormerel/stubs/backend-photos")
    private var lastId = 0

    /** Loads the seed into a fresh store and adds the routes. */
    @Synchronized
    fun install() {
        val seed = JsonParser.parseString(seedFile.readText()).asJsonObject
        users = seed.list("users")
        provinces = seed.list("provinces")
        placeTypes = seed.getAsJsonArray("placeTypes")
        objects = seed.list("objects").map { expand(it) }
        places = seed.list("places").map { expand(it) }
        groups = seed.list("groups").toMutableList()
        edits = seed.list("placeEdits").toMutableList()
        (imageHosts + HOST).forEach { host -> StubServer.route(host) { synchronized(this) { handle(it) } } }
    }

    private fun newId(prefix: String) = prefix + "-" + (++lastId)

    private fun ok(result: JsonElement?) = Response(200, JsonObject().apply {
        addProperty("code", "ok"); addProperty("message", ""); add("result", result)
    }.toString())

    private fun fail(code: String, message: String) = Response(200, JsonObject().apply {
        addProperty("code", code); addProperty("message", message)
    }.toString())

    private fun handle(req: Request): Response {
        val path = req.path.removePrefix("/map").trimEnd('/')
        val id = path.substringAfterLast('/')
        val route = "${req.method} " + path.replace(Regex("^(/place-group(/detail)?|/place(/detail)?|/object/detail|/place-edit|/v2/api/file/image)/(?!types$|my-list$|update-|remove-|save-)[^/]+$"), "$1/{id}")
        when (route) {
            "GET /autosuggest" -> return ok(jsonArray(match(req).take(10)))
            "GET /v2/search/place" -> return search(req)
            "GET /place/{id}", "GET /place/detail/{id}" ->
                return places.firstOrNull { it.str("id") == id }?.let { ok(it) } ?: fail("place_not_found", "No place $id")
            "GET /place/types" -> return ok(placeTypes)
            "GET /geocode" -> return ok(geocode(req))
            "GET /geocode/suggest-address-component" -> return ok(geocode(req).get("addressComponents"))
            "GET /object/detail/{id}" -> return objectDetail(id)
            "GET /v2/api/file/image/{id}" -> return image(id)
        }
        val user = SignInServer.userFor(req.header("Authorization"))
            ?: return Response(401, """{"code":"unauthorized","message":"Unknown or revoked token"}""")
        val body by lazy { JsonParser.parseString(String(req.body, Charsets.UTF_8)).asJsonObject }
        return when (route) {
            "GET /user/info" -> ok(users.first { it.str("id") == user }.deepCopy().apply {
                remove("password"); addProperty("userId", user)
            })
            "GET /country/province/all" -> ok(addressInfos(provinces, "admin_level_2"))
            "GET /country/district" -> districts(req)
            "GET /country/subdistrict" -> subDistricts(req)
            "GET /object/search" -> ok(jsonArray(searchObjects(req)))
            "GET /place-group" -> ok(jsonArray(groupsOf(user).map { groupJson(it, false) }))
            "GET /place-group/detail/{id}" -> withGroup(user, id) { ok(groupJson(it, true)) }
            "POST /place-group" -> addGroup(user, body)
            "PUT /place-group/{id}" -> withGroup(user, id) { editGroup(user, it, body) }
            "DELETE /place-group/{id}" -> withGroup(user, id) { groups.remove(it); ok(groupJson(it, false)) }
            "POST /place-group/update-entirety-place-group" -> withGroup(user, body.str("id")) { replaceGroup(user, it, body) }
            "POST /place-group/save-place-to-list-group" -> savePlace(user, body)
            "POST /place-group/save-location" -> saveLocation(user, body)
            "POST /place-group/remove-place" -> withGroup(user, body.str("groupId")) { group ->
                group.getAsJsonArray("places").removeAll { it.asJsonObject.str("placeId") == body.str("placeId") }
                ok(groupJson(group, false))
            }
            "POST /place-group/remove-location" -> removeLocation(user, body)
            "POST /place-group/update-place-description" -> withGroup(user, body.str("groupId")) { group ->
                val note = group.list("places").firstOrNull { it.str("placeId") == body.str("placeId") }
                    ?: return@withGroup fail("place_not_found", "The place is not in this group")
                note.addProperty("description", body.str("description"))
                ok(groupJson(group, false))
            }
            "POST /place-group/update-location-info" -> withGroup(user, body.str("groupId")) { group ->
                val location = group.list("locationInfos").firstOrNull { it.str("id") == body.str("locationId") }
                    ?: return@withGroup fail("not_found", "The location is not in this group")
                listOf("description", "name", "address").forEach { location.addProperty(it, body.str(it)) }
                ok(groupJson(group, false))
            }
            "POST /place-edit" -> createEdit(user, body)
            "PUT /place-edit" -> updateEdit(user, body)
            "GET /place-edit/my-list" -> myEdits(user, req)
            "GET /place-edit/{id}" -> edits.firstOrNull { it.str("id") == id && it.str("userId") == user }
                ?.let { ok(editJson(it)) } ?: fail("not_found", "No place edit $id")
            "POST /file/list-images" -> upload(req)
            else -> Response(404, """{"code":"not_found","message":"No endpoint ${req.method} ${req.path}"}""")
        }
    }

    //region Places and addresses
    /** Seed places and objects name a sub-district code, street and house number; this adds components and address. */
    private fun expand(seed: JsonObject): JsonObject {
        val place = seed.deepCopy()
        val components = mutableListOf<JsonObject>()
        fun component(type: String, code: String?, name: String?) {
            if (name != null) components += JsonObject().apply {
                addProperty("code", code); addProperty("type", type); add("types", jsonArray(listOf(JsonParser.parseString("\"$type\"")))); addProperty("name", name)
            }
        }
        component("housenumber", null, place.str("houseNumber"))
        component("street", null, place.str("street"))
        for (province in provinces) for (district in province.list("districts")) for (sub in district.list("subDistricts")) {
            if (sub.str("code") != place.str("subDistrict")) continue
            component("admin_level_4", sub.str("code"), sub.str("name"))
            component("admin_level_3", district.str("code"), district.str("name"))
            component("admin_level_2", province.str("code"), province.str("name"))
        }
        val street = listOfNotNull(place.str("houseNumber"), place.str("street")).joinToString(" ")
        place.addProperty("address", (listOf(street) + components.filter { it.str("code") != null }.map { it.str("name") }).joinToString(", "))
        place.add("addressComponents", jsonArray(components))
        place.str("objectId")?.let { objectId ->
            place.add("object", JsonObject().apply { addProperty("id", objectId); addProperty("name", objects.first { it.str("id") == objectId }.str("name")) })
        }
        return place
    }

    private fun normalize(text: String?): String =
        Normalizer.normalize(text.orEmpty().lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").replace('đ', 'd')

    private fun parsePoint(text: String?): JsonObject? = text?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() }
        ?.takeIf { it.size == 2 }?.let { point(it[0], it[1]) }

    /** Every word of the text in the name, address or type names, of one of the types if any, nearest first when a location is given. */
    private fun match(req: Request): List<JsonObject> {
        val words = normalize(req.query["text"]).split(' ').filter { it.isNotBlank() }
        if (words.isEmpty()) return emptyList()
        val types = queryAll(req, "types")
        val near = parsePoint(req.query["location"])
        return places.filter { place ->
            val placeTypeIds = place.strings("types")
            val typeNames = placeTypes.map { it.asJsonObject }.filter { it.str("id") in placeTypeIds }.map { it.str("name") }
            val text = normalize((listOf(place.str("name"), place.str("address")) + typeNames).joinToString(" "))
            words.all { it in text } && (types.isEmpty() || placeTypeIds.any { it in types })
        }.sortedBy { place -> near?.let { distance(it, place.obj("location")!!) } ?: 0.0 }
    }

    private fun queryAll(req: Request, name: String): List<String> =
        req.exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.substringBefore('=') == name }
            .map { URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    /** Pages are numbered from 0; a page size of 0 or none means 20. */
    private fun page(items: List<JsonElement>, req: Request): JsonObject {
        val size = req.query["pageSize"]?.toIntOrNull()?.takeIf { it > 0 } ?: 20
        val number = req.query["pageNumber"]?.toIntOrNull() ?: 0
        return JsonObject().apply {
            add("data", jsonArray(items.drop(number * size).take(size)))
            addProperty("total", items.size)
        }
    }

    private fun search(req: Request) = ok(page(match(req), req))

    /** The known place or object nearest to the point. */
    fun nearest(at: JsonObject): JsonObject = (places + objects).minBy { distance(at, it.obj("location")!!) }

    /** The nearest known address to the point, named by its house number and street. */
    private fun geocode(req: Request): JsonObject {
        val at = point(req.query["lat"]!!.toDouble(), req.query["lng"]!!.toDouble())
        val nearest = nearest(at)
        return JsonObject().apply {
            addProperty("name", listOfNotNull(nearest.str("houseNumber"), nearest.str("street")).joinToString(" "))
            add("location", at)
            addProperty("address", nearest.str("address"))
            add("addressComponents", nearest.get("addressComponents"))
            addProperty("countryName", "Việt Nam")
            addProperty("countryCode", "VN")
            addProperty("province", nearest.list("addressComponents").firstOrNull { it.str("type") == "admin_level_2" }?.str("name"))
        }
    }

    private fun objectDetail(id: String): Response {
        val building = objects.firstOrNull { it.str("id") == id } ?: return fail("not_found", "No object $id")
        return ok(building.deepCopy().apply { add("placeDetails", jsonArray(places.filter { it.str("objectId") == id })) })
    }

    private fun searchObjects(req: Request): List<JsonObject> {
        val keyword = normalize(req.query["keyword"])
        val near = req.query["lat"]?.toDoubleOrNull()?.let { lat -> req.query["lng"]?.toDoubleOrNull()?.let { point(lat, it) } }
        val radius = req.query["radius"]?.toDoubleOrNull() ?: 2000.0
        return objects.filter { keyword in normalize(it.str("name")) }
            .filter { near == null || distance(near, it.obj("location")!!) <= radius }
            .sortedBy { near?.let { n -> distance(n, it.obj("location")!!) } ?: 0.0 }
    }

    private fun addressInfos(levels: List<JsonObject>, type: String) = jsonArray(levels.map { level ->
        JsonObject().apply {
            addProperty("id", level.str("code")); addProperty("name", level.str("name"))
            addProperty("type", type); addProperty("code", level.str("code"))
        }
    })

    /** A province by code, or by name when no code is given. */
    private fun province(code: String?, name: String?) =
        provinces.firstOrNull { if (code.isNullOrEmpty()) it.str("name") == name else it.str("code") == code }

    private fun districts(req: Request): Response {
        val province = province(req.query["provinceCode"], req.query["provinceName"]) ?: return fail("not_found", "Unknown province")
        return ok(addressInfos(province.list("districts"), "admin_level_3"))
    }

    private fun subDistricts(req: Request): Response {
        val code = req.query["districtCode"]
        val district = provinces.filter { code?.isNotEmpty() == true || it.str("name") == req.query["provinceName"] }
            .flatMap { it.list("districts") }
            .firstOrNull { if (code.isNullOrEmpty()) it.str("name") == req.query["districtName"] else it.str("code") == code }
            ?: return fail("not_found", "Unknown district")
        return ok(addressInfos(district.list("subDistricts"), "admin_level_4"))
    }
    //endregion

    //region Saved groups
    private fun groupsOf(user: String) = groups.filter { it.str("userId") == user }

    private fun withGroup(user: String, id: String?, action: (JsonObject) -> Response): Response =
        groupsOf(user).firstOrNull { it.str("id") == id }?.let(action) ?: fail("not_found", "No group $id")

    /** A group as the app reads it; the detail form adds its places in full. */
    private fun groupJson(group: JsonObject, detail: Boolean, locationId: String? = null) = group.deepCopy().apply {
        addProperty("userid", remove("userId").asString)
        locationId?.let { addProperty("locationId", it) }
        if (detail) add("placeInfos", jsonArray(group.list("places").mapNotNull { note -> places.firstOrNull { it.str("id") == note.str("placeId") } }))
    }

    private fun nameTaken(user: String, name: String?, except: JsonObject?) =
        groupsOf(user).any { it !== except && normalize(it.str("name")).trim() == normalize(name).trim() }

    private fun addGroup(user: String, body: JsonObject): Response {
        val name = body.str("name")?.trim().orEmpty()
        if (name.isEmpty()) return fail("invalid", "A group needs a name")
        if (nameTaken(user, name, null)) return fail("name_exist", "A group named $name exists")
        val group = JsonObject().apply {
            addProperty("id", newId("g")); addProperty("userId", user); addProperty("name", name)
            addProperty("description", body.str("description").orEmpty()); add("places", JsonArray()); add("locationInfos", JsonArray())
        }
        groups += group
        return ok(groupJson(group, false))
    }

    private fun editGroup(user: String, group: JsonObject, body: JsonObject): Response {
        val name = body.str("name")?.trim()
        if (name != null && nameTaken(user, name, group)) return fail("name_exist", "A group named $name exists")
        name?.let { group.addProperty("name", it) }
        body.str("description")?.let { group.addProperty("description", it) }
        return ok(groupJson(group, false))
    }

    private fun replaceGroup(user: String, group: JsonObject, body: JsonObject): Response {
        if (nameTaken(user, body.str("name"), group)) return fail("name_exist", "A group named ${body.str("name")} exists")
        listOf("name", "description").forEach { group.addProperty(it, body.str(it)) }
        group.add("places", body.get("places")?.takeIf { it.isJsonArray } ?: JsonArray())
        group.add("locationInfos", body.get("locationInfos")?.takeIf { it.isJsonArray } ?: JsonArray())
        return ok(groupJson(group, true))
    }

    /** The user's groups holding the item become exactly the groups named, each with its note. */
    private fun placeInGroups(user: String, body: JsonObject, field: String, idField: String, id: String, item: (String?) -> JsonObject): Response {
        val notes = body.list("groupInfos").associate { it.str("groupId") to it.str("description") }
        val holding = groupsOf(user).filter { group ->
            val items = group.getAsJsonArray(field)
            items.removeAll { it.asJsonObject.str(idField) == id }
            if (group.str("id") in notes) items.add(item(notes[group.str("id")]))
            group.str("id") in notes
        }
        return ok(jsonArray(holding.map { groupJson(it, false, id.takeIf { field == "locationInfos" }) }))
    }

    private fun savePlace(user: String, body: JsonObject): Response {
        val placeId = body.str("placeId")
        if (places.none { it.str("id") == placeId }) return fail("place_not_found", "No place $placeId")
        return placeInGroups(user, body, "places", "placeId", placeId!!) { note ->
            JsonObject().apply { addProperty("placeId", placeId); addProperty("description", note.orEmpty()) }
        }
    }

    private fun saveLocation(user: String, body: JsonObject): Response {
        val id = body.str("locationId") ?: newId("l")
        return placeInGroups(user, body, "locationInfos", "id", id) { note ->
            JsonObject().apply {
                addProperty("id", id); addProperty("name", body.str("name")); add("location", body.get("location"))
                addProperty("address", body.str("address")); addProperty("description", note.orEmpty())
            }
        }
    }

    /** Takes the location out of the groups named; answers with the groups that still hold it. */
    private fun removeLocation(user: String, body: JsonObject): Response {
        val id = body.str("locationId")
        val named = body.strings("groupIds")
        groupsOf(user).filter { it.str("id") in named }
            .forEach { group -> group.getAsJsonArray("locationInfos").removeAll { it.asJsonObject.str("id") == id } }
        return ok(jsonArray(groupsOf(user).filter { group -> group.list("locationInfos").any { it.str("id") == id } }
            .map { groupJson(it, false, id) }))
    }
    //endregion

    //region Place edits and photos
    private fun editJson(edit: JsonObject) = edit.deepCopy().apply { remove("userId") }

    private val editFields = listOf("name", "description", "location", "addressComponents", "businessHours", "objectId", "types",
        "photos", "phoneNumber", "website", "tags", "startDate", "endDate", "rank")

    private fun applyEdit(edit: JsonObject, body: JsonObject) {
        editFields.forEach { field -> body.get(field)?.takeUnless { it.isJsonNull }?.let { edit.add(field, it) } }
        edit.remove("object")
        edit.str("objectId")?.let { objectId -> objects.firstOrNull { it.str("id") == objectId } }
            ?.let { building -> edit.add("object", JsonObject().apply { addProperty("id", building.str("id")); addProperty("name", building.str("name")) }) }
    }

    /** A new request, "waiting" until reviewed; an edit of an unknown place is refused. */
    private fun createEdit(user: String, body: JsonObject): Response {
        val placeId = body.str("placeId")
        if (placeId != null && places.none { it.str("id") == placeId }) return fail("place_not_found", "No place $placeId")
        val edit = JsonObject().apply {
            addProperty("id", newId("e")); addProperty("userId", user); addProperty("placeId", placeId)
            add("requestTypes", body.get("requestTypes")); addProperty("note", body.str("note"))
            addProperty("status", "waiting"); addProperty("createdDate", System.currentTimeMillis())
        }
        applyEdit(edit, body)
        edits += edit
        return ok(editJson(edit))
    }

    /** Changes a request of the user's only while it is still "waiting". */
    private fun updateEdit(user: String, body: JsonObject): Response {
        val edit = edits.firstOrNull { it.str("id") == body.str("id") && it.str("userId") == user }
            ?: return fail("not_found", "No place edit ${body.str("id")}")
        if (edit.str("status") != "waiting") return fail("place_not_waiting", "The request is ${edit.str("status")}")
        applyEdit(edit, body)
        return ok(editJson(edit))
    }

    private fun myEdits(user: String, req: Request): Response {
        val column = req.query["sortColumn"] ?: "createdDate"
        val mine = edits.filter { it.str("userId") == user }.sortedBy { it.get(column)?.takeUnless { e -> e.isJsonNull }?.asString?.padStart(20) }
        val ordered = if (req.query["sortType"].equals("desc", true)) mine.reversed() else mine
        return ok(page(ordered.map { editJson(it) }, req))
    }

    /** Stores each file part under a new name and answers with the names. */
    private fun upload(req: Request): Response {
        val boundary = req.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) return fail("invalid", "Not a multipart request")
        photoDir.mkdirs()
        val raw = String(req.body, Charsets.ISO_8859_1)
        val names = raw.split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n")
            val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            val name = newId("photo") + "-" + fileName.substringAfterLast('/').replace(Regex("[^\\w.-]"), "_")
            File(photoDir, name).writeBytes(part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
            JsonObject().apply { addProperty("name", name) }
        }
        return ok(jsonArray(names))
    }

    /** An uploaded photo or one of the seed's by name; an unknown name is a 404. */
    private fun image(name: String): Response {
        val file = listOf(photoDir, seedPhotoDir).map { File(it, name) }.firstOrNull { it.isFile }
            ?: return Response(404, """{"code":"not_found","message":"No image $name"}""")
        return Response(200, "", URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream", file.readBytes())
    }
    //endregion
}
