package vn.tormerel.app.services

import android.content.Context
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.tormerel.app.models.LocationGroup
import vn.tormerel.app.models.TokenInfo
import vn.tormerel.app.models.UserInfo
import vn.tormerel.app.services.login.LoginClient
import vn.tormerel.stubs.AppServers

@RunWith(RobolectricTestRunner::class)
class LoginClientTest {
    private class Result : LoginClient.OnGetTokenResult, LoginClient.OnLogoutResult {
        @Volatile var done = false
        override fun onSuccess(tokenInfo: TokenInfo) { done = true }
        override fun onSuccess() { done = true }
        override fun onFailed(code: String, message: String?) { done = true }
        fun await() = awaitMain { done }
    }

    @Test
    fun signsInRefreshesAndLogsOutAfterWhichTheTokenIsRefused() {
        AppServers.start()
        val context = RuntimeEnvironment.getApplication()
        val client = LoginClient.getInstance(context)
        val signedIn = Result()
        client.getTokenInfo(signInRedirect("an", "an123"), signedIn)
        signedIn.await()
        val first = client.getTokenInfo()!!
        // the user-info call answers on the main thread, which the test keeps running
        var user: UserInfo? = null
        GlobalScope.launch(Dispatchers.Unconfined) { user = PlaceService().getUserInfo("Bearer ${first.access_token}") }
        awaitMain { user != null }
        assertEquals("Nguyễn Văn An", user!!.name)
        val groups = Outcome<Array<LocationGroup>>()
        PlaceService().getSavedLocationList("Bearer ${first.access_token}", groups)
        assertEquals(2, groups.await().data!!.size)

        context.getSharedPreferences("refreshTokenPrefs", Context.MODE_PRIVATE).edit()
            .putString("refreshTokenKey", first.refresh_token).commit()
        val refreshed = Result()
        client.getTokenInfo(null, refreshed)
        refreshed.await()
        assertNotEquals(first.access_token, client.tokenInfo!!.access_token)

        val loggedOut = Result()
        client.logout(loggedOut)
        loggedOut.await()
        assertNull(client.tokenInfo)
        val refused = Outcome<Array<LocationGroup>>()
        PlaceService().getSavedLocationList("Bearer ${first.access_token}", refused)
        assertEquals("401", refused.await().code)
    }
}
