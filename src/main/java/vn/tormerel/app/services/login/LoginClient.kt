/*
 * Holds the signed-in session, meaning the token and user info, in one instance per process, and
 * gets tokens through LoginService. A redirect uri carrying a code is exchanged for a token, and
 * with no uri a refresh token stored in shared preferences is used instead. Logout revokes the
 * refresh token on the server when there is one, then clears the local state.
 */
package vn.tormerel.app.services.login

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import vn.tormerel.app.BuildConfig
import vn.tormerel.app.models.TokenInfo
import vn.tormerel.app.models.UserInfo
import vn.tormerel.app.networks.ApiCallback
import vn.tormerel.app.utils.SingletonHolder

class LoginClient private constructor(private val context: Context) {

    /**
     * The getter is renamed on the JVM because the explicit getTokenInfo() below would otherwise
     * have the same JVM signature as the generated getter.
     */
    @get:JvmName("currentTokenInfo")
    var tokenInfo: TokenInfo? = null
        private set

    fun getTokenInfo(): TokenInfo? = tokenInfo

    var userInfo: UserInfo? = null
        private set

    fun updateUserInfo(userInfo: UserInfo?)
    {
        this.userInfo = userInfo
    }

    /**
     * Signed-in status depends only on userInfo, which callers set through updateUserInfo, and not
     * on whether a token is held.
     */
    fun isLogin(): Boolean
    {
        return userInfo != null
    }

    private val loginService = LoginService()

    interface OnGetTokenResult
    {
        fun onSuccess(tokenInfo: TokenInfo)
        fun onFailed(code: String, message: String?)
    }

    interface OnLogoutResult
    {
        fun onSuccess()
        fun onFailed(code: String, message: String?)
    }

    /**
     * Routing example: a uri with code=abc is exchanged for a token. A uri in the login scheme
     * without a code fails with its error parameter. Any other uri without a code gets no
     * callback. A null uri tries the stored refresh token.
     */
    fun getTokenInfo(uri: Uri?, onGetTokenResult: OnGetTokenResult)
    {
        if (uri != null)
        {
            val code = uri.getQueryParameter("code")
            if (code != null && code.isNotEmpty())
            {
                getTokenInfoFromUri(code, onGetTokenResult)
            }
            else if (uri.scheme == BuildConfig.loginScheme)
            {
                // A sign-in redirect without its code: the sign-in did not complete.
                onGetTokenResult.onFailed("Failed", uri.getQueryParameter("error"))
            }
        }
        else
        {
            // Without a redirect uri, fall back to the stored refresh token
            val sharedPrefs: SharedPreferences = context.getSharedPreferences("refreshTokenPrefs", Context.MODE_PRIVATE)
            // A missing key and a null value are treated the same way, as no stored token.
            val refreshToken: String = sharedPrefs.getString("refreshTokenKey", "") ?: ""
            if (refreshToken.isNotEmpty())
            {
                getTokenInfoFromRefreshToken(refreshToken, onGetTokenResult)
            }
            else
            {
                onGetTokenResult.onFailed("Failed", null)
            }
        }
    }

    /**
     * Uses the builder's defaults but overrides the grant type, because the default is the
     * authorization-code grant.
     */
    private fun getTokenInfoFromRefreshToken(refreshToken: String, onGetTokenResult: OnGetTokenResult)
    {
        val options = LoginServiceOptions.Builder()
        options.grantType = "refresh_token"
        val loginServiceOptions = options.build()
        loginService.getAccessTokenFromRefreshToken(
            loginServiceOptions.grantType,
            loginServiceOptions.clientId,
            loginServiceOptions.clientSecret,
            refreshToken,
            object : ApiCallback<TokenInfo> {
                override fun onSuccess(data: TokenInfo?, message: String?) {
                    // Only a non-null token replaces tokenInfo and is reported to the caller.
                    if (data == null) return
                    tokenInfo = data
                    onGetTokenResult.onSuccess(data)
                }

                override fun onError(code: String, message: String?) {
                    onGetTokenResult.onFailed(code, message)
                }
            })
    }

    private fun getTokenInfoFromUri(code:String, onGetTokenResult: OnGetTokenResult)
    {
        val options = LoginServiceOptions.Builder()
        val loginServiceOptions = options.build()
        loginService.getTokenInfo(code, loginServiceOptions, object : ApiCallback<TokenInfo> {
            override fun onSuccess(data: TokenInfo?, message: String?) {

                if (data == null) return
                tokenInfo = data
                onGetTokenResult.onSuccess(data)
            }

            override fun onError(code: String, message: String?) {
                onGetTokenResult.onFailed(code, message)
            }
        })
    }

    fun logout(onLogoutResult: OnLogoutResult)
    {
        val options = LoginServiceOptions.Builder()
        val loginServiceOptions = options.build()
        // Server revocation needs the refresh token from the current tokenInfo. Without one, the
        // run branch below clears the state locally.
        tokenInfo?.refresh_token?.let { refreshToken ->
            loginService.logout(
                loginServiceOptions.clientId,
                refreshToken,
                loginServiceOptions.clientSecret,
                object : ApiCallback<Void> {
                    // Local state is cleared only after the server confirms. On error, the token
                    // and user info are kept.
                    override fun onSuccess(data: Void?, message: String?) {
                        tokenInfo = null
                        userInfo = null
                        onLogoutResult.onSuccess()
                    }

                    override fun onError(code: String, message: String?) {
                        onLogoutResult.onFailed(code, message)
                    }
                })
        } ?: run {
            // Nothing to revoke on the server: only the local state is cleared.
            tokenInfo = null
            userInfo = null
            onLogoutResult.onSuccess()
        }

    }

    /**
     * Construction goes through the SingletonHolder companion, which receives the Context as its
     * argument, because the constructor is private.
     */
    companion object : SingletonHolder<LoginClient, Context>({ LoginClient(it) })
}
