package vn.tormerel.app.fragments

import android.content.Context
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout

import vn.tormerel.app.R
import vn.tormerel.app.services.login.LoginClient
import vn.tormerel.app.utils.AlertUtils
import vn.tormerel.app.utils.NetworkUtils
import vn.tormerel.app.utils.hide

/**
 * Fetches the editable detail of a place by id and shows it, or hides the loading view and reports
 * the failure.
 */
private suspend fun DiscoveryFragment.placeEdit2(appContext: Context, id: String) {
    try {
        val token = LoginClient.getInstance(appContext).tokenInfo?.access_token ?: ""
        val response = placeSearchService?.getPlaceEdit("Bearer $token", id)
        // A null response throws here and is reported by the catch block below.
        destinationPlaceDetail = response!!.result
        // When canCloseLoading is false the result is only stored and nothing is shown.
        if (canCloseLoading) {
            if(destinationPlaceDetail!=null){
                showPlaceDetailInfoByBasePlace(destinationPlaceDetail!!)
                return
            }
            val placeDetailLoading =
                requireView().findViewById<ConstraintLayout>(R.id.placeDetailLoading)
            showBottomNavigationView(true)
            placeDetailLoading?.hide()
            if (context != null) {
                Toast.makeText(
                    context!!,
                    R.string.errorWhenGetPlaceEdit,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    } catch (ex: Exception) {
        showBottomNavigationView(true)
        val placeDetailLoading =
            requireView().findViewById<ConstraintLayout>(R.id.placeDetailLoading)
        placeDetailLoading?.hide()
        // A detached fragment has no context, so it stops here once the loading view is hidden.
        val applicationContext = context?.getApplicationContext() ?: return
        // Offline gets a network dialog; any other failure gets the short error toast.
        if (!NetworkUtils.getInstance(applicationContext).isConnected()) {
            if (activity != null) {
                AlertUtils.showOkDialogAlert(
                    activity!!,
                    R.string.alert_notice,
                    R.string.networkAlert
                )
            }
        }else if (context != null) {
            Toast.makeText(
                context!!,
                R.string.errorWhenGetPlaceEdit,
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
