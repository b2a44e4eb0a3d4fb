package vn.tormerel.app.networks

/**
 * This class defines public methods for ApiCall.
 */
interface ApiCallback<T> {
    /**
     * The success function
     *
     * @param data A data object to access
     * @param message The success message
     */
    fun onSuccess(data: T?, message: String?)

    /**
     * The error function
     *
     * @param code The code error
     * @param message The error message
     */
    fun onError(code: String, message: String?)
}
