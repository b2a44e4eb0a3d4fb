package vn.tormerel.services

import java.util.concurrent.Future

/**
 * A service call under way. After abort() its callback is never called, even when the answer is
 * already on its way to the main thread.
 */
class MFServiceTask internal constructor() {
    @Volatile
    internal var isAborted = false
        private set
    internal var future: Future<*>? = null

    fun abort() {
        isAborted = true
        future?.cancel(true)
    }
}
