/*
 * Declares one callback that removes a picked image at the given list position.
 */
package vn.tormerel.app.ui

interface SuggestAddNewPlaceView {
    fun onClearImageAtPosition(position: Int)
}
