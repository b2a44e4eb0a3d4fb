/*
 * Callback pair for the confirm and cancel buttons of a warning.
 */
package vn.tormerel.app.fragments

interface OnWarningActionListener {
    fun onOkButtonClick()
    fun onCancelButtonClick()
}
