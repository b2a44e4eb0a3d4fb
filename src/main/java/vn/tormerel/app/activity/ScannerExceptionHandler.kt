/*
 * Handles failures left uncaught in ScannerActivity's coroutines, such as a gallery image with no
 * readable code, by showing an OK dialog with a no-match message.
 */
package vn.tormerel.app.activity

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import vn.tormerel.app.R
import vn.tormerel.app.utils.AlertUtils

class ScannerExceptionHandler(private val activity: ScannerActivity) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Relaunches on Main through the activity's scope so the dialog is shown from the UI
        // thread.
        activity.coroutineScope.launch(Dispatchers.Main) {
            AlertUtils.showOkDialogAlert(
                activity,
                R.string.alert_notice,
                R.string.errorSmartCodeNotMatch
            )
        }
    }
}
