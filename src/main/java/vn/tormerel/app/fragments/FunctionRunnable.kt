package vn.tormerel.app.fragments

/**
 * Adapts a Kotlin lambda to Runnable; its return value is discarded.
 */
private class FunctionRunnable(private val function: () -> Any?) : Runnable {
    override fun run() {
        function()
    }
}
