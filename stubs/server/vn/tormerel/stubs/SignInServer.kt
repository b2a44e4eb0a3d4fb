/*
 * Replacement server, stand-in (stubs/): the app's sign-in server (an OpenID Connect realm) can't be
 * had here, and sign-in is not rebuilt. A plain stand-in for its two hosts of the code: the login
 * page (LoginActivity's address) whose form, for a user of backend-seed.json, redirects to the
 * redirect_uri (map4d://auth) with a one-time code and the issuer (iss, its realm's URL); and the
 * token and logout endpoints (LoginService's address) that exchange that code for tokens, refresh them and revoke them. The
 * backend stand-in asks userFor() which user a Bearer token names.
 */
package vn.tormerel.stubs

import com.google.gson.JsonObject
import java.net.URLEncoder
import java.util.UUID

object SignInServer {
    const val LOGIN_PAGE_HOST = "accounts.maps-provider.example"
    const val TOKEN_HOST = "sso.example"
    private const val REALM = "/auth/realms/vimap/protocol/openid-connect"

    private class Session(val userId: String, val accessTokens: MutableSet<String> = mutableSetOf())

    private val codes = mutableMapOf<String, String>()
    private val sessions = mutableMapOf<String, Session>()
    private val accessTokens = mutableMapOf<String, String>()

    fun install() {
        StubServer.route(LOGIN_PAGE_HOST, ::handle)
        StubServer.route(TOKEN_HOST, ::handle)
    }

    /** The user id of an "Authorization: Bearer …" value this server issued and has not revoked. */
    @Synchronized
    fun userFor(authorization: String?): String? =
        authorization?.removePrefix("Bearer ")?.let { accessTokens[it] }

    @Synchronized
    private fun handle(req: Request): Response = when ("${req.method} ${req.path}") {
        "GET $REALM/auth" -> loginPage(req.query["redirect_uri"].orEmpty(), null)
        "POST $REALM/auth" -> signIn(req.form)
        "POST $REALM/token" -> token(req.form)
        "POST $REALM/logout" -> logout(req.form)
        else -> Response(404, """{"error":"not_found"}""")
    }

    private fun loginPage(redirectUri: String, error: String?): Response = Response(
        200, """<!DOCTYPE html><html><head><meta charset="utf-8"><title>Đăng nhập</title></head><body>
            |<form method="post">${error?.let { "<p>$it</p>" } ?: ""}
            |<input type="hidden" name="redirect_uri" value="${redirectUri.replace("\"", "&quot;")}">
            |<p><input name="username" placeholder="Tên đăng nhập"></p>
            |<p><input name="password" type="password" placeholder="Mật khẩu"></p>
            |<p><button type="submit">Đăng nhập</button></p></form></body></html>""".trimMargin(), "text/html"
    )

    private fun signIn(form: Map<String, String>): Response {
        val redirectUri = form["redirect_uri"].orEmpty()
        val user = BackendServer.users.firstOrNull {
            it.str("username") == form["username"] && it.str("password") == form["password"]
        } ?: return loginPage(redirectUri, "Sai tên đăng nhập hoặc mật khẩu")
        val code = UUID.randomUUID().toString()
        codes[code] = user.str("id")!!
        return Response(302, "", "text/plain").apply {
            headers["Location"] = redirectUri + (if ('?' in redirectUri) "&" else "?") + "code=" + URLEncoder.encode(code, "UTF-8") +
                "&iss=" + URLEncoder.encode("https://$LOGIN_PAGE_HOST/auth/realms/vimap", "UTF-8")
        }
    }

    private fun token(form: Map<String, String>): Response {
        val refreshToken = when (form["grant_type"]) {
            "authorization_code" -> {
                val userId = codes.remove(form["code"]) ?: return invalidGrant()
                UUID.randomUUID().toString().also { sessions[it] = Session(userId) }
            }
            "refresh_token" -> form["refresh_token"]?.takeIf { it in sessions } ?: return invalidGrant()
            else -> return Response(400, """{"error":"unsupported_grant_type"}""")
        }
        val session = sessions.getValue(refreshToken)
        val accessToken = UUID.randomUUID().toString()
        session.accessTokens += accessToken
        accessTokens[accessToken] = session.userId
        return Response(200, JsonObject().apply {
            addProperty("access_token", accessToken)
            addProperty("expires_in", "300")
            addProperty("refresh_expires_in", "1800")
            addProperty("refresh_token", refreshToken)
            addProperty("token_type", "Bearer")
            addProperty("session_state", refreshToken.take(8))
            addProperty("scope", form["scope"] ?: "openid profile User")
        }.toString())
    }

    private fun logout(form: Map<String, String>): Response {
        val session = sessions.remove(form["refresh_token"]) ?: return invalidGrant()
        session.accessTokens.forEach { accessTokens.remove(it) }
        return Response(204, "")
    }

    private fun invalidGrant() = Response(400, """{"error":"invalid_grant"}""")
}
