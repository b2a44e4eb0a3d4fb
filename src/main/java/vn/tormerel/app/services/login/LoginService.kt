/*
 * Wraps the login API interface with callback-style calls for three operations: exchanging an
 * authorization code for a token, refreshing a token, and logging out. Each call is enqueued
 * asynchronously, and its result is turned into exactly one onSuccess or onError on the given
 * ApiCallback. Failed calls lose their details, because every failure path sends fixed code and
 * message strings.
 */
package vn.tormerel.app.services.login

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import vn.tormerel.app.models.TokenInfo
import vn.tormerel.app.networks.ApiCallback
import vn.tormerel.app.networks.BaseService

class LoginService : BaseService<LoginServiceAPI>(LoginServiceAPI::class.java) {

    override fun baseUrl(): String = "https://sso.example/"

    /**
     * Sends the code together with the client id, secret, redirect uri, grant type and scope taken
     * from the options.
     */
    fun getTokenInfo(code: String, loginServiceOptions: LoginServiceOptions, tokenInfoCallback: ApiCallback<TokenInfo>) {
        service.getTokenInfo(
            code,
            loginServiceOptions.clientId,
            loginServiceOptions.clientSecret,
            loginServiceOptions.redirectUri,
            loginServiceOptions.grantType,
            loginServiceOptions.scope
        )
            .enqueue(object : Callback<TokenInfo> {
                override fun onFailure(call: Call<TokenInfo>, t: Throwable) {
                    // Network failures and HTTP errors both report the same "404" code and
                    // message, so callers cannot tell them apart.
                    tokenInfoCallback.onError("404", "Something failed")
                }

                override fun onResponse(
                    call: Call<TokenInfo>,
                    response: Response<TokenInfo>
                ) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        // A 2xx response with a null body counts as a failure, so onSuccess always
                        // receives a non-null token.
                        tokenInfoCallback.onSuccess(body, null)
                    } else {
                        tokenInfoCallback.onError("404", "Something failed")
                    }
                }

            })
    }

    /**
     * Results carry no data: success passes null, and the outcome is told only by which callback
     * fires.
     */
    fun logout(clientId: String, refreshToken: String, clientSecret: String?, logoutCallback: ApiCallback<Void>)
    {
        service.logout(clientId, refreshToken, clientSecret)
            .enqueue(object : Callback<Void> {

                override fun onFailure(call: Call<Void>, t: Throwable) {
                    logoutCallback.onError("Failed", "Logout Failed")
                }

                override fun onResponse(
                    call: Call<Void>,
                    response: Response<Void>
                ) {
                    // Success depends only on the HTTP status, because a Void response has no body
                    // to check.
                    if (response.isSuccessful) {
                        logoutCallback.onSuccess(null, "Logout Success")
                    } else {
                        logoutCallback.onError("Failed", "Logout Failed")
                    }
                }

            })
    }

    /**
     * Called by LoginClient with the grant type set to "refresh_token".
     */
    fun getAccessTokenFromRefreshToken(grantType: String, clientId: String, clientSecret: String?, refreshToken: String, accessTokenCallback: ApiCallback<TokenInfo>)
    {
        service.getAccessTokenFromRefreshToken(
            grantType,
            clientId,
            refreshToken,
            clientSecret
        )
            .enqueue(object : Callback<TokenInfo> {
                override fun onFailure(call: Call<TokenInfo>, t: Throwable) {
                    accessTokenCallback.onError("Failed", "Get access token failed")
                }

                override fun onResponse(
                    call: Call<TokenInfo>,
                    response: Response<TokenInfo>
                ) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        // As with the code exchange, only a 2xx response with a non-null body
                        // reaches onSuccess.
                        accessTokenCallback.onSuccess(body, "Get access token success")
                    } else {
                        accessTokenCallback.onError("Failed", "Get access token failed")
                    }
                }

            })
    }
}
