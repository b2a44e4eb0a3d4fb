package vn.tormerel.app.services

import android.net.Uri
import android.os.Looper
import java.net.URL
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vn.tormerel.app.configs.ServerSetting
import vn.tormerel.app.models.TokenInfo
import vn.tormerel.app.networks.ApiCallback
import vn.tormerel.app.services.login.LoginClient
import vn.tormerel.stubs.AppServers

/** What an ApiCallback was called with: data and message, or an error code and message. */
class Outcome<T> : ApiCallback<T> {
    @Volatile var done = false
    var data: T? = null
    var code: String? = null
    var message: String? = null

    override fun onSuccess(data: T?, message: String?) {
        this.data = data; this.message = message; done = true
    }

    override fun onError(code: String, message: String?) {
        this.code = code; this.message = message; done = true
    }

    fun await(): Outcome<T> = apply { awaitMain { done } }
}

/** A step of the looper's clock that moves it on with real time, for screens whose timers and frames must run. */
val realTime: Duration = Duration.ofMillis(50)

/**
 * Runs the main looper, where Retrofit delivers callbacks, until [done]; its clock moves on by
 * [clockStep] each round (none by default: only what is due now runs, frames and timers wait).
 */
fun awaitMain(clockStep: Duration = Duration.ZERO, done: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idleFor(clockStep)
        if (done()) return
        Thread.sleep(20)
    }
    error("no answer")
}

/** Fills in the sign-in page's form as the user would and returns the redirect with its code. */
fun signInRedirect(username: String, password: String): Uri {
    val page = "https://accounts.maps-provider.example/auth/realms/vimap/protocol/openid-connect/auth"
    val connection = URL(ServerSetting.url(page)).openConnection() as HttpsURLConnection
    connection.instanceFollowRedirects = false
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.outputStream.use { it.write("username=$username&password=$password&redirect_uri=map4d://auth".toByteArray()) }
    return Uri.parse(connection.getHeaderField("Location"))
}

/** Fresh servers, and the seed user an signed in the way HomeActivity does after the redirect; gives the Bearer value. */
fun signInAn(): String {
    AppServers.start()
    var done = false
    LoginClient.getInstance(RuntimeEnvironment.getApplication()).getTokenInfo(signInRedirect("an", "an123"),
        object : LoginClient.OnGetTokenResult {
            override fun onSuccess(tokenInfo: TokenInfo) { done = true }
            override fun onFailed(code: String, message: String?) = error("sign-in failed: $code")
        })
    awaitMain { done }
    return "Bearer " + LoginClient.getInstance(RuntimeEnvironment.getApplication()).tokenInfo!!.access_token
}
