package vn.tormerel.app.models

/**
 * The envelope of every backend answer: code is "ok" on success, otherwise an error code such as
 * "name_exist", "place_not_found" or "place_not_waiting", with message telling why.
 */
data class ApiResponse<T>(
    val code: String?,
    val message: String?,
    val result: T?
)
