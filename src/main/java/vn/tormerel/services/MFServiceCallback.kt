package vn.tormerel.services

/**
 * Answers of a service call, both on the main thread. onError gets the HTTP status as text (or
 * "-1" when no answer came) and the message.
 */
interface MFServiceCallback<T> {
    fun onSuccess(data: T?)
    fun onError(code: String, message: String)
}
