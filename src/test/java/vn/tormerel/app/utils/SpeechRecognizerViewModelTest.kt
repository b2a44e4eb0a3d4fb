package vn.tormerel.app.utils

import android.os.Bundle
import android.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SpeechRecognizerViewModelTest {
    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text, "other"))
    }

    @Test
    fun partialThenFinalTextEndsTheAttemptAndAnErrorIsClearedByTheNext() {
        val viewModel = SpeechRecognizerViewModel(RuntimeEnvironment.getApplication())
        viewModel.startListening()
        assertTrue(viewModel.isListening())

        viewModel.onRmsChanged(6f)
        viewModel.onPartialResults(results("xin"))
        var state = viewModel.viewState.value!!
        assertEquals("xin", state.spokenText)
        assertEquals(6f, state.db)
        assertFalse(state.endResult)

        viewModel.onResults(results("xin chào"))
        state = viewModel.viewState.value!!
        assertEquals("xin chào", state.spokenText)
        assertTrue(state.endResult)
        assertFalse(state.isListening)

        viewModel.startListening()
        viewModel.onError(SpeechRecognizer.ERROR_NO_MATCH)
        state = viewModel.viewState.value!!
        assertEquals(SpeechRecognizer.ERROR_NO_MATCH, state.error)
        assertEquals("", state.spokenText)
        assertFalse(state.isListening)

        viewModel.startListening()
        assertNull(viewModel.viewState.value!!.error)
    }
}
