/*
 * Options screen whose rows and round buttons open the QR scanner, the add-place flow, about,
 * language and settings. initListeners binds each action, and most actions are reachable from both
 * a layout row and a floating button. Adding a place needs LoginClient to report a logged-in user;
 * otherwise a yes/no alert offers the login screen. The scanner is started for a result, and
 * onActivityResult passes the scanned smart code to the home activity to show the matching place.
 */
package vn.tormerel.app.fragments

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import vn.tormerel.app.R
import vn.tormerel.app.activity.AboutActivity
import vn.tormerel.app.activity.ChooseLocationType
import vn.tormerel.app.activity.LanguageActivity
import vn.tormerel.app.activity.LocationActivity
import vn.tormerel.app.activity.LoginActivity
import vn.tormerel.app.activity.ScannerActivity
import vn.tormerel.app.activity.SettingsActivity
import vn.tormerel.app.services.login.LoginClient
import vn.tormerel.app.utils.AlertUtils
import vn.tormerel.app.utils.MapUtils

class OptionsFragment : BaseFragment() {

    private fun startQRCodeScanner() {
        context?.let {
            // Started for a result so that onActivityResult receives scannerActivityCode together
            // with the scanned code.
            startActivityForResult(ScannerActivity.newIntent(it), ScannerActivity.scannerActivityCode)
        }
    }

    private fun startAddNewPlaceScreen() {
        context?.let {
            // LoginClient is looked up with the application context, and the method returns early
            // if there is none.
            val applicationContext = it.applicationContext ?: return
            if (!LoginClient.getInstance(applicationContext).isLogin()) {
                // The alert needs an activity, so a tap made while the fragment is not attached to
                // one does nothing.
                activity?.let { activityContext ->
                    AlertUtils.showYesNoDialogAlert(activityContext, R.string.alert_notice, R.string.loginAlert,
                        okCallback = {
                            context?.let { loginContext ->
                                val intent = LoginActivity.newIntent(loginContext)
                                // Runs only when the user confirms. The context is read again
                                // because the fragment may have detached while the alert was open.
                                startActivity(intent)
                            }
                        }
                    )
                }
            } else {
                context?.let { homeContext ->
                    val intent = LocationActivity.newIntent(homeContext)
                    // If getHomeActivity yields null, mapCenter is null and the extra is put as
                    // null.
                    val homeActivity = MapUtils.getHomeActivity(activity)
                    val mapCenter = homeActivity?.mapCenter
                    // The picker receives the current map center as its starting point and CREATE
                    // as the choose-location type.
                    intent.putExtra("currentLocationKey", mapCenter as? Parcelable)
                    intent.putExtra("chooseLocationTypeKey", ChooseLocationType.CREATE as? Parcelable)
                    startActivity(intent)
                }
            }
        }
    }

    private fun startApplicationInfoScreen() {
        context?.let {
            startActivity(AboutActivity.newIntent(it))
        }
    }

    private fun startLanguageScreen() {
        context?.let {
            startActivity(LanguageActivity.newIntent(it))
        }
    }

    private fun startSettingsScreen() {
        context?.let {
            startActivity(SettingsActivity.newIntent(it))
        }
    }

    override fun initListeners(view: View) {
        super.initListeners(view)
        // Each lookup is null-checked, so a layout that lacks one of these ids just leaves that
        // entry unbound.
        requireView().findViewById<ConstraintLayout>(R.id.qrCodeScannerLayout)?.apply {
            setOnClickListener {
                startQRCodeScanner()
            }
        }

        requireView().findViewById<FloatingActionButton>(R.id.qrCodeScannerCircleButton)
            ?.apply {
                setOnClickListener {
                    startQRCodeScanner()
                }
            }

        requireView().findViewById<ConstraintLayout>(R.id.optionsAddNewPlaceLayout)
            ?.apply {
                setOnClickListener {
                    startAddNewPlaceScreen()
                }
            }

        requireView().findViewById<FloatingActionButton>(R.id.optionsAddNewPlaceCircleButton)
            ?.apply {
                setOnClickListener {
                    startAddNewPlaceScreen()
                }
            }

        requireView().findViewById<FloatingActionButton>(R.id.aboutCircleButton)
            ?.apply {
                setOnClickListener {
                    startApplicationInfoScreen()
                }
            }

        requireView().findViewById<ConstraintLayout>(R.id.aboutLayout)?.apply {
            setOnClickListener {
                startApplicationInfoScreen()
            }
        }
        requireView().findViewById<ConstraintLayout>(R.id.languageLayout)?.apply {
            setOnClickListener {
                startLanguageScreen()
            }
        }

        requireView().findViewById<FloatingActionButton>(R.id.languageCircleButton)
            ?.apply {
                setOnClickListener {
                    startLanguageScreen()
                }
            }

        // Settings has only a row here, with no matching round button.
        requireView().findViewById<ConstraintLayout>(R.id.settingsLayout)?.apply {
            setOnClickListener {
                startSettingsScreen()
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_options
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The base handling runs first, and then the scanner result is checked.
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            ScannerActivity.scannerActivityCode -> {
                when (resultCode) {
                    // Any result code other than RESULT_OK, such as a cancelled scan, is ignored.
                    Activity.RESULT_OK -> {
                        // Does nothing when getHomeActivity cannot resolve the hosting activity.
                        MapUtils.getHomeActivity(activity)?.apply {
                            // If data or its smart_code extra is missing, showSmartCodePlace is
                            // called with an empty string.
                            var smartCode = ""
                            data?.let {
                                smartCode = it.getStringExtra("smart_code") ?: ""
                            }
                            showSmartCodePlace(smartCode)
                        }
                    }
                }
            }
        }
    }
}
