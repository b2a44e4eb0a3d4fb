/*
 * Declares the callbacks for a group detail screen that lists saved places: item clicks, deletion
 * by position, error reporting, and the add or edit note screens.
 */
package vn.tormerel.app.ui

import vn.tormerel.app.models.BasePlace
import vn.tormerel.app.models.TokenInfo

interface GroupDetailScreenView {
    val tokenInfo: TokenInfo?
    fun onMyLocationItemClick(place: BasePlace)
    fun onDeleteLocationClickAtPosition(position: Int)
    fun updateNumberOfPlace()
    fun deleteLocation(position: Int)
    fun onRemovePlaceError()
    /**
     * place is nullable here and in openEditNoteScreen, so implementers must cope with a missing
     * place.
     */
    fun openAddNoteScreen(position: Int, place: BasePlace?)
    fun openEditNoteScreen(position: Int, place: BasePlace?, note: String?)
}
