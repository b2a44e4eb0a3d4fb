/*
 * Sends a user's change to an existing edit request through placeService with the stored login
 * token, then reports the outcome in alert dialogs. Token lookup, the bearer header, success
 * handling and clearing of isSendRequest follow the same path as postRequestAddNewPlaceTask. Only
 * the service call and the error code handled on its own differ. An "ok" reply with a result
 * leaves isSendRequest set, and once the user taps OK it passes the result to shutdown with
 * RESULT_OK under "placeEditModelKey".
 */
package vn.tormerel.app.activity

import android.app.Activity
import android.content.Intent
import vn.tormerel.app.R
import vn.tormerel.app.models.EditRequestModel
import vn.tormerel.app.services.login.LoginClient
import vn.tormerel.app.utils.AlertUtils

internal suspend fun SuggestAddNewPlaceActivity.updateEditRequestTask(editRequestModel: EditRequestModel) {
    try {
        val tokenInfo = LoginClient.getInstance(applicationContext).tokenInfo
        if (tokenInfo != null) {
            // With no token or access token nothing is sent and isSendRequest is cleared.
            val accessToken = tokenInfo.access_token ?: run { isSendRequest = false; return }
            val bearerToken = "Bearer $accessToken"

            val response = placeService.requestEditRequestByUser(bearerToken, editRequestModel)
            // Branches are tried in order, and only the first lowercases the code, so "Ok"
            // succeeds while "PLACE_NOT_WAITING" falls through to the generic error.
            when {
                response.code?.toLowerCase() == "ok" -> {
                    val editModel = response.result
                    // A missing result on "ok" is treated as the generic error and clears the
                    // flag.
                    if (editModel == null) {
                        AlertUtils.showOkDialogAlert(
                            activity = this,
                            message = R.string.suggestAddNewPlaceErrorMessage,
                            titleId = R.string.alert_notice
                        )
                        isSendRequest = false
                    } else {
                        AlertUtils.showOkDialogAlertWithCallback(
                            activity = this,
                            contentId = R.string.suggestAddNewPlaceSuccessMessage,
                            titleId = R.string.alert_notice,
                            okCallback = {
                                val returnIntent = Intent()
                                returnIntent.putExtra("placeEditModelKey", editModel)
                                shutdown(Activity.RESULT_OK, returnIntent)
                            }
                        )
                    }
                    // isSendRequest stays set once the request has gone through
                    return
                }

                // Compared against the code as sent, not lowercased
                response.code == "place_not_waiting" -> {
                    // This code gets its own reject message instead of the generic error.
                    AlertUtils.showOkDialogAlert(
                        activity = this,
                        message = R.string.suggestAddNewPlaceErrorRejectMessage,
                        titleId = R.string.alert_notice
                    )
                }

                else -> {
                    AlertUtils.showOkDialogAlert(
                        activity = this,
                        message = R.string.suggestAddNewPlaceErrorMessage,
                        titleId = R.string.alert_notice
                    )
                }
            }
            isSendRequest = false
        } else {
            // A null tokenInfo sends nothing and shows no dialog.
            isSendRequest = false
        }
    } catch (ex: Exception) {
        // Exceptions from the service call land here, and the flag is cleared before the generic
        // error is shown.
        isSendRequest = false
        AlertUtils.showOkDialogAlert(
            activity = this,
            message = R.string.suggestAddNewPlaceErrorMessage,
            titleId = R.string.alert_notice
        )
    }
}
