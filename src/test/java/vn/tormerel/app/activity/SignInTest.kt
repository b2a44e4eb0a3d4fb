/*
 * Robolectric tests of signing in and out through the home screen. In one path, a tap on a
 * signed-out tab leads through a confirm dialog to the login WebView. Its redirect link is then
 * handed back to the running home screen with newIntent. Other tests give the home screen a
 * redirect intent from the start, or a refresh token saved in preferences beforehand. Each test
 * then reads the result from the drawer's profile views, from LoginClient's login state, from the
 * stored refresh token, or by asking LoginService directly whether an old refresh token still
 * works.
 */
package vn.tormerel.app.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import vn.tormerel.app.R
import vn.tormerel.app.models.TokenInfo
import vn.tormerel.app.services.Outcome
import vn.tormerel.app.services.awaitMain
import vn.tormerel.app.services.realTime
import vn.tormerel.app.services.login.LoginClient
import vn.tormerel.app.services.login.LoginService
import vn.tormerel.app.services.login.LoginServiceOptions
import vn.tormerel.app.services.signInRedirect

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SignInTest {
    /**
     * appStart runs before every test, and the silent sign-in test calls it a second time partway
     * through.
     */
    @Before fun start() = appStart()

    /**
     * Gives null when the drawer header view or its text is missing, so the awaitMain checks below
     * can poll it before the header is inflated.
     */
    private fun drawerName(home: HomeActivity) = home.findViewById<TextView>(R.id.navProfileName)?.text?.toString()

    /**
     * Builds a valid refresh token without the UI. It takes the code from a fresh redirect,
     * exchanges it through LoginService into an Outcome, and blocks on await. The !! calls throw
     * if the exchange gives no data or no refresh token.
     */
    private fun refreshToken(): String {
        val token = Outcome<TokenInfo>()
        LoginService().getTokenInfo(signInRedirect("an", "an123").getQueryParameter("code")!!, LoginServiceOptions.Builder().build(), token)
        return token.await().data!!.refresh_token!!
    }

    @Test
    fun signingInFromTheSavedTabShowsTheProfileInTheDrawer() {
        // The controller is kept so that newIntent can later deliver the redirect link to this
        // same home screen.
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        // A signed-out tap on the saved tab is expected to bring up a dialog whose confirm button
        // starts LoginActivity.
        home.findViewById<View>(R.id.saved).performClick()
        dialog()!!.findViewById<View>(R.id.confirm_button).performClick()
        // The login screen is built from the intent the home screen tried to start, as the system
        // would have launched it.
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val webView = login.findViewById<WebView>(R.id.loginWebView)
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("/openid-connect/auth"))

        // a page of the sign-in realm stays in the WebView
        val page = shadowOf(webView).lastLoadedUrl
        // A URL on the same sign-in page with one more parameter is not overridden: the assertion
        // shows that the WebView itself loaded it.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, page + "&kc_locale=vi")
        assertEquals(page + "&kc_locale=vi", shadowOf(webView).lastLoadedUrl)

        // the page's form posted, its redirect (the code alone) reaches the WebView, which hands it to Android
        val code = signInRedirect("an", "an123").getQueryParameter("code")
        // The custom-scheme redirect is not loaded in the WebView; the client starts an activity
        // with it, which is read back as the next started activity.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "map4d://auth?code=$code")
        val link = shadowOf(login).nextStartedActivity
        // Resolving the link through the package manager proves that the home screen's manifest
        // entry accepts this scheme.
        assertEquals(HomeActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        // Delivers the link to the running home screen, as Android does for an activity that is
        // already open.
        controller.newIntent(link)
        awaitMain { drawerName(home) == "Nguyễn Văn An" }
        // The test expects the icon text to be the first three characters of the display name that
        // was just awaited.
        assertEquals("Ngu", home.findViewById<TextView>(R.id.navProfileNameIcon).text.toString())
        assertEquals("an@example.com", home.findViewById<TextView>(R.id.navProfileEmail).text.toString())
        // After the sign-in the refresh token has been saved, so a later start can sign in without
        // the WebView.
        assertTrue(app.getSharedPreferences(HomeActivity.refreshTokenPrefs, Context.MODE_PRIVATE)
            .getString(HomeActivity.refreshTokenKey, "")!!.isNotEmpty())
    }

    @Test
    fun aFailedTokenExchangeOrARedirectWithoutCodeShowsTokenFailed() {
        // The first redirect carries a code the server will not exchange, and the second carries
        // no code at all. Both must end in the same token-failed dialog with nobody signed in.
        for (redirect in listOf("map4d://auth?code=used-or-made-up", "map4d://auth?error=access_denied")) {
            val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).setup().get()
            awaitMain { dialog() != null }
            assertEquals(home.getString(R.string.tokenFailed), dialogText(R.id.content))
            assertFalse(LoginClient.getInstance(app).isLogin())
            // Without this dismissal, the next loop's wait for a dialog would find this one at
            // once.
            dialog()!!.dismiss()
        }
    }

    @Test
    fun theStoredRefreshTokenSignsInSilentlyAndARefusedOneStaysSilent() {
        val prefs = app.getSharedPreferences(HomeActivity.refreshTokenPrefs, Context.MODE_PRIVATE)
        // commit() writes synchronously, so the token is in preferences before the home screen
        // reads it on creation.
        prefs.edit().putString(HomeActivity.refreshTokenKey, "revoked").commit()
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        settle(1000)
        // A refused stored token must fail quietly: no dialog, and still signed out.
        assertNull(dialog())
        assertFalse(LoginClient.getInstance(app).isLogin())

        // appStart runs again before the second half, so the refused attempt above has no bearing
        // on the sign-in with a real token.
        appStart()
        prefs.edit().putString(HomeActivity.refreshTokenKey, refreshToken()).commit()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        awaitMain { drawerName(home) == "Nguyễn Văn An" }
    }

    @Test
    fun signingOutEndsTheSessionOnTheServerAndInTheApp() {
        // The redirect reaches Home once its map page is there to take the signed-in user
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        awaitMain(realTime) { home.discoveryFragment.map4D != null }
        controller.newIntent(Intent(Intent.ACTION_VIEW, signInRedirect("an", "an123")))
        awaitMain { LoginClient.getInstance(app).isLogin() }
        // The refresh token is captured before signing out, so the test can afterwards try it
        // against the server.
        val refreshToken = LoginClient.getInstance(app).tokenInfo!!.refresh_token!!

        // Runs the logout menu action as a tap on that drawer item would.
        home.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.logout, 0)
        awaitMain { !LoginClient.getInstance(app).isLogin() }
        // A null read, with null as the default, means the key was removed, not merely set to an
        // empty value.
        assertNull(app.getSharedPreferences(HomeActivity.refreshTokenPrefs, Context.MODE_PRIVATE).getString(HomeActivity.refreshTokenKey, null))
        val refused = Outcome<TokenInfo>()
        LoginService().getAccessTokenFromRefreshToken("refresh_token", "YOUR_CLIENT_ID", null, refreshToken, refused)
        // The server refuses the old refresh token with code "Failed", which shows the session
        // ended on the server and not only in the app.
        assertEquals("Failed", refused.await().code)
    }
}
