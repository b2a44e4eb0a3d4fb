package vn.tormerel.services.internal

/**
 * One answer of ServiceExecute: the HTTP status (-1 when none came), the status message on
 * failure, and the parsed response on success.
 */
internal class RequestResult<T>(val code: Int, val message: String?, val result: T?)
