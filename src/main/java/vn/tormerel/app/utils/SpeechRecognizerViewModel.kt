package vn.tormerel.app.utils

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import java.util.Locale

/**
 * Wraps Android's SpeechRecognizer for the voice search screen. Every recognizer event becomes a
 * new ViewState: listening or not, the sound level, the partial then final text, or an error.
 */
class SpeechRecognizerViewModel(application: Application) : AndroidViewModel(application), RecognitionListener {

    /**
     * error is the SpeechRecognizer.ERROR_* code of the last attempt, null while it goes well.
     * endResult marks the final text of an attempt; db is the last sound level.
     */
    data class ViewState(
        val spokenText: String,
        val isListening: Boolean,
        val error: Int?,
        val endResult: Boolean,
        val db: Float
    )

    var permissionToRecordAudio: Boolean =
        PermissionUtils.isPermissionEnabled(application, Manifest.permission.RECORD_AUDIO)

    private val speechRecognizer: SpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(application).apply {
        setRecognitionListener(this@SpeechRecognizerViewModel)
    }

    private val _viewState = MutableLiveData(ViewState("", isListening = false, error = null, endResult = false, db = 0f))
    val viewState: LiveData<ViewState> get() = _viewState

    private val state: ViewState get() = _viewState.value!!

    fun isListening(): Boolean = state.isListening

    /**
     * A new attempt starts with no text and no error, in the app's current language.
     */
    fun startListening() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        }
        speechRecognizer.startListening(intent)
        _viewState.value = ViewState("", isListening = true, error = null, endResult = false, db = 0f)
    }

    fun stopListening() {
        speechRecognizer.stopListening()
        _viewState.value = state.copy(isListening = false, db = 0f)
    }

    override fun onReadyForSpeech(params: Bundle?) {
        _viewState.value = state.copy(isListening = true)
    }

    override fun onBeginningOfSpeech() = Unit

    override fun onRmsChanged(rmsdB: Float) {
        _viewState.value = state.copy(db = rmsdB)
    }

    override fun onBufferReceived(buffer: ByteArray?) = Unit

    override fun onEndOfSpeech() {
        _viewState.value = state.copy(isListening = false, db = 0f)
    }

    override fun onError(error: Int) {
        _viewState.value = state.copy(isListening = false, error = error, db = 0f)
    }

    override fun onResults(results: Bundle?) {
        _viewState.value = state.copy(
            spokenText = firstText(results) ?: state.spokenText,
            isListening = false,
            endResult = true,
            db = 0f
        )
    }

    override fun onPartialResults(partialResults: Bundle?) {
        _viewState.value = state.copy(spokenText = firstText(partialResults) ?: state.spokenText)
    }

    override fun onEvent(eventType: Int, params: Bundle?) = Unit

    override fun onCleared() {
        speechRecognizer.destroy()
        super.onCleared()
    }

    private fun firstText(results: Bundle?): String? =
        results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
}
