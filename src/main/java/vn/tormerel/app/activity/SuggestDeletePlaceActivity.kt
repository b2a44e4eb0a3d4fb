/*
 * Lets the user propose deleting a place. A place detail arrives as a parcelable extra, its name
 * is shown, and a required reason field controls the Done action. isValidate is the one check used
 * for the Done text colour, the submit guard and the back confirmation. On Done, the place becomes
 * an edit request marked only as a delete, with the trimmed reason as its note. It is sent with a
 * bearer token inside lifecycleScope. Success shows a dialog that closes the screen, and any
 * exception shows an error dialog.
 */
package vn.tormerel.app.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.launch
import vn.tormerel.app.R
import vn.tormerel.app.fragments.CancelRequestDeletePlaceAlertDialogFragment
import vn.tormerel.app.models.Map4DBasePlace
import vn.tormerel.app.models.toRequestEditPlace
import vn.tormerel.app.services.PlaceService
import vn.tormerel.app.services.login.LoginClient
import vn.tormerel.app.utils.AlertUtils
import vn.tormerel.app.utils.addTextChangeListener

class SuggestDeletePlaceActivity : BaseActivity() {
    private var placeDetail: Map4DBasePlace.PlaceDetail? = null
    private val placeService = PlaceService()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_suggest_delete_place)
        // If the extra is missing, placeDetail stays null, only the name stays unset, and the Done
        // action does nothing because of the let below.
        placeDetail = intent.getParcelableExtra("placeDetailKey")
        placeDetail?.let {
            findViewById<TextView>(R.id.deletePlaceName)?.let { deletePlaceName ->
                deletePlaceName.text = it.name ?: ""
            }
        }

        setOnClickListener()
    }

    private fun onBackButtonClick(){
        // With a non-empty reason, leaving asks for confirmation so the typed text isn't lost
        // silently; with an empty one the screen just closes.
        if (isValidate()) {
            CancelRequestDeletePlaceAlertDialogFragment.newInstance().show(supportFragmentManager, "requestDeletePlaceTag")
        } else {
            finish()
        }
    }

    private fun setOnClickListener(){
        findViewById<ConstraintLayout>(R.id.suggestDeletePlaceBackButton)?.setOnClickListener {
            onBackButtonClick()
        }

        findViewById<TextView>(R.id.suggestDeletePlaceDoneText)?.setOnClickListener {
            if (!isValidate()) {  return@setOnClickListener }
            placeDetail?.let {
                val placeRequest = it.toRequestEditPlace()
                // Overwrites whatever request types the conversion produced, so the server sees
                // this as a delete suggestion only.
                placeRequest.requestTypes = listOf(RequestTypeForPlace.DELETE.type)
                placeRequest.note = findViewById<TextInputLayout>(R.id.deletePlaceReasonTextInputLayout)?.editText?.text?.trim().toString()
                lifecycleScope.launch {
                    try {
                        // With no token info or no access token, the coroutine returns without any
                        // dialog and the screen stays open.
                        val tokenInfo = LoginClient.getInstance(applicationContext).getTokenInfo() ?: return@launch
                        val accessToken = tokenInfo.access_token ?: return@launch
                        val token = "Bearer $accessToken"
                        placeService.requestAddNewPlaceByUser(token, placeRequest)
                        AlertUtils.showOkDialogAlertWithCallback(this@SuggestDeletePlaceActivity, R.string.alert_notice, R.string.suggestAddNewPlaceSuccessMessage) {
                            finish()
                        }
                    } catch (e: Exception) {
                        AlertUtils.showOkDialogAlert(this@SuggestDeletePlaceActivity, R.string.alert_notice, R.string.suggestAddNewPlaceErrorMessage)
                    }
                }
            }

        }

        findViewById<TextInputLayout>(R.id.deletePlaceReasonTextInputLayout)?.let {
            // The trailing lambda runs on text changes, so the Done colour follows whether the
            // reason is blank.
            it.addTextChangeListener(this, R.color.outline_stroke_color_text_input_empty, R.color.outline_stroke_color_text_input_layout, null) {
                updateDoneButton()
            }
        }
    }

    /**
     * Returns true only when the reason layout and its editText exist and hold at least one
     * non-whitespace character; for example "  " trims to empty and gives false.
     */
    private fun isValidate(): Boolean {
        findViewById<TextInputLayout>(R.id.deletePlaceReasonTextInputLayout)?.let { textInputLayout ->
            val content = textInputLayout.editText?.text?.trim()
            return !content.isNullOrEmpty()
        }
        return false
    }

    /**
     * Sends the system back key through the same confirmation logic as the toolbar back button.
     */
    override fun onBackPressed() {
        onBackButtonClick()
    }

    /**
     * The colour is only a hint, because the Done click handler checks isValidate again before
     * sending.
     */
    private fun updateDoneButton(){
        if (isValidate()) {
            val yellow = ContextCompat.getColor(this, R.color.buttonStrokeYellowColor)
            findViewById<TextView>(R.id.suggestDeletePlaceDoneText)?.setTextColor(yellow)
        } else {
            val gray = ContextCompat.getColor(this, R.color.new_group_text_color)
            findViewById<TextView>(R.id.suggestDeletePlaceDoneText)?.setTextColor(gray)
        }
    }

    companion object {
        const val activityCode = 122
        fun newIntent(context: Context): Intent {
            val intent = Intent(context, SuggestDeletePlaceActivity::class.java)
            // With CLEAR_TOP and SINGLE_TOP, an instance already in the task is brought forward
            // and activities above it are removed. The intent carries no place, so callers must
            // add the "placeDetailKey" extra themselves.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            return intent
        }
    }
}
