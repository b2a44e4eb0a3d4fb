package vn.tormerel.app.services.login

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import vn.tormerel.app.models.TokenInfo

/**
 * The sign-in server's OpenID Connect endpoints of the app's realm, each taking a form-encoded
 * body. A null clientSecret is left out of the form.
 */
interface LoginServiceAPI {
    /**
     * Exchanges the authorization code of the redirect for tokens.
     */
    @FormUrlEncoded
    @POST("auth/realms/vimap/protocol/openid-connect/token")
    fun getTokenInfo(
        @Field("code") code: String,
        @Field("client_id") clientId: String,
        @Field("client_secret") clientSecret: String?,
        @Field("redirect_uri") redirectUri: String,
        @Field("grant_type") grantType: String,
        @Field("scope") scope: String
    ): Call<TokenInfo>

    /**
     * Ends the session of the refresh token; the server answers with no body.
     */
    @FormUrlEncoded
    @POST("auth/realms/vimap/protocol/openid-connect/logout")
    fun logout(
        @Field("client_id") clientId: String,
        @Field("refresh_token") refreshToken: String,
        @Field("client_secret") clientSecret: String?
    ): Call<Void>

    @FormUrlEncoded
    @POST("auth/realms/vimap/protocol/openid-connect/token")
    fun getAccessTokenFromRefreshToken(
        @Field("grant_type") grantType: String,
        @Field("client_id") clientId: String,
        @Field("refresh_token") refreshToken: String,
        @Field("client_secret") clientSecret: String?
    ): Call<TokenInfo>
}
