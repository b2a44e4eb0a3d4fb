/*
 * Declares one callback that opens a 360 view for the given URL string.
 */
package vn.tormerel.app.ui

interface VR360View {
    fun openVR360View(url: String)
}
