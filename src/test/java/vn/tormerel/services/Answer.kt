package vn.tormerel.services

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Records what a service call answers on the main thread. */
class Answer<T> : MFServiceCallback<T> {
    var data: T? = null
    var error: Pair<String, String>? = null
    var calls = 0

    override fun onSuccess(data: T?) {
        this.data = data
        calls++
    }

    override fun onError(code: String, message: String) {
        error = code to message
        calls++
    }

    /** Runs the main looper until the answer has come (or ten seconds have gone). */
    fun await(): Answer<T> {
        val end = System.currentTimeMillis() + 10_000
        while (calls == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return this
    }
}
