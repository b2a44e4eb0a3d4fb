/*
 * Replacement server, stand-in (stubs/): the app store's web page of an app (the address
 * HomeActivity.checkVersion reads for the daily update check) can't be had here. This serves
 * GET /store/apps/details?id=APP for the apps of store-listing.json beside this file (read from the
 * project directory at each request): a plain page with the app's name and a "Current Version" line
 * whose sibling holds the version on the store. An app not listed gets 404.
 */
package vn.tormerel.stubs

import com.google.gson.JsonParser
import java.io.File

object StoreServer {
    const val HOST = "play.google.com"
    private val listingFile = File("stubs/server/vn/tormerel/stubs/store-listing.json")

    fun install() = StubServer.route(HOST, ::handle)

    private fun handle(req: Request): Response {
        val id = req.query["id"]
        val app = JsonParser.parseString(listingFile.readText()).asJsonArray.map { it.asJsonObject }
            .firstOrNull { it.str("id") == id }
        if (req.method != "GET" || req.path != "/store/apps/details" || app == null)
            return Response(404, "<!DOCTYPE html><html><body><p>Not found</p></body></html>", "text/html")
        return Response(200, """<!DOCTYPE html><html><head><meta charset="utf-8"><title>${app.str("name")}</title></head>
            |<body><h1>${app.str("name")}</h1>
            |<div><div>Current Version</div><span>${app.str("version")}</span></div></body></html>""".trimMargin(), "text/html")
    }
}
