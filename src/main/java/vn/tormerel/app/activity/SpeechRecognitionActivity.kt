/*
 * Runs a speech-recognition screen backed by an activity-scoped view model and hands the spoken
 * text back to whoever started it. Once the views are wired, the view model starts listening, and
 * every ViewState it emits goes through render, which can finish the activity with RESULT_OK. The
 * mic and try-again buttons share one listener that asks for RECORD_AUDIO when the view model
 * holds no grant and otherwise toggles listening. The permission callback stores the grant in the
 * view model and replays the mic click. Callers start it through newIntent and read the text under
 * speechTextKey.
 */
package vn.tormerel.app.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import vn.tormerel.app.R
import vn.tormerel.app.utils.RippleView
import vn.tormerel.app.utils.SpeechRecognizerViewModel

class SpeechRecognitionActivity : BaseActivity() {

    /**
     * Request code that onRequestPermissionsResult compares against to find the answer to this
     * activity's own audio request.
     */
    private val REQUEST_RECORD_AUDIO_PERMISSION = 10
    private val permissions = arrayOf(Manifest.permission.RECORD_AUDIO)

    private lateinit var speechRecognizerViewModel: SpeechRecognizerViewModel
    private lateinit var rippleView: RippleView
    private lateinit var textField: TextView
    private lateinit var micButton: Button
    private lateinit var tryAgain: Button
    private lateinit var cancelButton: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_speech_search)

        rippleView = findViewById(R.id.rippleView)
        textField = findViewById(R.id.spokenTextView)

        micButton = findViewById(R.id.mic_button)
        micButton.setOnClickListener(micClickListener)

        cancelButton = findViewById(R.id.cancelButton)
        cancelButton.setOnClickListener {
            // Cancelling sends RESULT_CANCELED, and returnResult then adds no text extra.
            returnResult("", Activity.RESULT_CANCELED)
        }

        tryAgain = findViewById(R.id.tryAgain)
        tryAgain.setOnClickListener(micClickListener)

        // Called last because render writes to the views assigned above, and those lateinit fields
        // must be set before the first state arrives.
        setupSpeechViewModel()
    }

    private fun setTryAgainVisible(visible: Boolean) {
        if (visible) {
            tryAgain.visibility = View.VISIBLE
        } else {
            tryAgain.visibility = View.GONE
        }
    }

    private fun resetTextfield() {
        setHint(R.string.voiceHint)
        setTextField("")
    }

    private fun setHint(hintId: Int) {
        textField.setHint(hintId)
    }

    private fun setTextField(text: String) {
        textField.text = text
    }

    private fun setupSpeechViewModel() {
        // ViewModelProviders.of(this) ties the model to this activity, so the permission flag and
        // the listening state live there rather than in the activity.
        speechRecognizerViewModel = ViewModelProviders.of(this).get(SpeechRecognizerViewModel::class.java)
        speechRecognizerViewModel.viewState.observe(this, Observer { uiOutput ->
            render(uiOutput)
        })

        speechRecognizerViewModel.startListening()
    }

    private fun render(uiOutput: SpeechRecognizerViewModel.ViewState?) {
        // A null state is ignored and leaves the screen as it is.
        uiOutput ?: return

        setTextField(uiOutput.spokenText)

        val listeningDrawable = if (uiOutput.isListening)
            ContextCompat.getDrawable(this, R.drawable.ic_mic_red)
        else
            ContextCompat.getDrawable(this, R.drawable.ic_mic_red)
        micButton.background = listeningDrawable
        // An error replaces the spoken text set above with the no-match message and shows the
        // retry button.
        if (uiOutput.error != null) {
            setTextField(getString(R.string.errorNotMatch))
            setTryAgainVisible(true)
        }

        // A final result finishes only with non-empty text, so an empty final result keeps the
        // screen open for another try.
        if (uiOutput.endResult && !(uiOutput.spokenText.isNullOrEmpty())) {
            returnResult(uiOutput.spokenText, RESULT_OK)
            return
        }

        // A new ripple appears only for states whose db value is above 2.0.
        if (uiOutput.db > 2.0F) {
            rippleView.newRipple()
        }
    }

    private fun returnResult(speechText: String, resultCode: Int) {
        val intent = Intent()
        if (resultCode == RESULT_OK) {
            intent.putExtra(speechTextKey, speechText)
        }
        setResult(resultCode, intent)
        finish()
    }

    /**
     * The on-click listener for the button used to trigger recognition.
     */
    private val micClickListener = View.OnClickListener {
        if (!speechRecognizerViewModel.permissionToRecordAudio) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_RECORD_AUDIO_PERMISSION)
            return@OnClickListener
        }
        // Pressing while listening stops recognition; pressing while idle clears the text,
        // restarts listening and hides retry.
        when (speechRecognizerViewModel.isListening()) {
            true -> speechRecognizerViewModel.stopListening()
            false -> {
                resetTextfield()
                speechRecognizerViewModel.startListening()
                setTryAgainVisible(false)
            }
        }
    }


    /**
     * Handle permissions results callback
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            // An empty grantResults array counts as denied.
            speechRecognizerViewModel.permissionToRecordAudio =
                grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        }
        // If the grant is present, performClick runs micClickListener again, which now passes the
        // permission check and toggles listening.
        if (speechRecognizerViewModel.permissionToRecordAudio) {
            micButton.performClick()
        }

    }

    companion object {

        fun newIntent(context: Context) = Intent(context, SpeechRecognitionActivity::class.java)

        const val speechTextKey = "speechTextKey"
    }

}
