/*
 * Declares one callback that sets the place name shown on a 360 item row.
 */
package vn.tormerel.app.ui

interface VR360ItemView {
    fun updatePlaceName(placeName: String)
}
