/*
 * Implements LoginClient's token-result callback with both onSuccess and onFailed left empty, so
 * either result is ignored.
 */
package vn.tormerel.app.activity

import vn.tormerel.app.models.TokenInfo
import vn.tormerel.app.services.login.LoginClient

internal class UserInfoResultCallback : LoginClient.OnGetTokenResult {
    override fun onSuccess(tokenInfo: TokenInfo) {

    }

    override fun onFailed(code: String, message: String?) {

    }

}
