/*
 * Sends a user's suggestion for a new place to placeService with the stored login token, then
 * reports the outcome in alert dialogs. It reads tokenInfo from LoginClient, builds a "Bearer"
 * header, awaits the suspend call and branches on the response code. The activity's isSendRequest
 * flag is cleared on every path except an "ok" reply that carries a result. On that path, tapping
 * OK in the success dialog hands the result back through shutdown instead.
 */
package vn.tormerel.app.activity

import android.app.Activity
import android.content.Intent
import vn.tormerel.app.R
import vn.tormerel.app.models.RequestPlaceEdit
import vn.tormerel.app.services.login.LoginClient
import vn.tormerel.app.utils.AlertUtils

internal suspend fun SuggestAddNewPlaceActivity.postRequestAddNewPlaceTask(suggestAddNewPlace: RequestPlaceEdit) {
    try {
        val tokenInfo = LoginClient.getInstance(applicationContext).tokenInfo
        if (tokenInfo != null) {
            // With no token or access token nothing is sent and isSendRequest is cleared.
            val accessToken = tokenInfo.access_token ?: run { isSendRequest = false; return }
            val bearerToken = "Bearer $accessToken"

            val response = placeService.requestAddNewPlaceByUser(bearerToken, suggestAddNewPlace)
            // The code is lowercased first, so "OK" or "Place_Not_Found" still match their
            // branches, while a null code goes to the else branch.
            when (response.code?.toLowerCase()) {
                "ok" -> {
                    val editModel = response.result
                    // An "ok" reply without a result is shown as the generic error.
                    if (editModel == null) {
                        AlertUtils.showOkDialogAlert(
                            activity = this,
                            message = R.string.suggestAddNewPlaceErrorMessage,
                            titleId = R.string.alert_notice
                        )
                        isSendRequest = false
                    } else {
                        // The activity closes only when the user taps OK; the intent then carries
                        // editModel under "placeEditModelKey" with RESULT_OK.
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
                "place_not_found" -> {
                    AlertUtils.showOkDialogAlert(
                        activity = this,
                        message = R.string.suggestAddNewPlaceErrorPlaceNotFoundMessage,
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
            // Reached after either error dialog above.
            isSendRequest = false
        } else {
            // With no tokenInfo nothing is sent and no dialog is shown.
            isSendRequest = false
        }
    } catch (ex: Exception) {
        // Any exception, including one thrown by the service call, clears the flag and shows the
        // generic error.
        isSendRequest = false
        AlertUtils.showOkDialogAlert(
            activity = this,
            message = R.string.suggestAddNewPlaceErrorMessage,
            titleId = R.string.alert_notice
        )
    }
}
