/*
 * Host activities implement this to get share taps from the direction sheet.
 */
package vn.tormerel.app.fragments

interface OnMoreMenuItemListener {
    fun onShareButtonClick()
}
