package vn.tormerel.services

import vn.tormerel.app.services.awaitMain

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

    /** Runs the main looper until the answer has come. */
    fun await(): Answer<T> = apply { awaitMain { calls > 0 } }
}
