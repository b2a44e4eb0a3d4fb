/*
 * Carries the OAuth client settings used by the login calls. Instances come only from the nested
 * Builder, which supplies fixed values for every field and lets callers change just the grant type
 * before calling build().
 */
package vn.tormerel.app.services.login

class LoginServiceOptions private constructor(
    var clientId: String,
    var clientSecret: String?,
    var grantType: String,
    var redirectUri: String,
    var scope: String

) {

    class Builder {
        private val clientId: String = "YOUR_CLIENT_ID"
        private val clientSecret: String? = "YOUR_CLIENT_SECRET"
        /**
         * This is the only setting callers can change, and the refresh-token path overrides it.
         */
        var grantType: String = "authorization_code"
        private val redirectUri: String = "map4d://auth"
        private val scope: String = "openid profile User"

        fun build(): LoginServiceOptions {
            return LoginServiceOptions(clientId, clientSecret, grantType, redirectUri, scope)
        }
    }
}
