/*
 * Declares what one group row shows: its name, icon, check state and place count, plus an optional
 * note.
 */
package vn.tormerel.app.ui

interface LocationGroupItemView {
    fun updateGroupName(name: String)
    fun updateIcon(id: Int)
    fun updateCheckBox(isChecked: Boolean)
    fun updateNumberOfPlaces(numberOfPlaces: Int)
    fun updatePlaceNote(placeNote: String) = Unit
    fun showAddPlaceNote(show: Boolean) = Unit
    /**
     * Returns an empty string unless an implementer overrides it.
     */
    fun getNote(): String = ""
}
