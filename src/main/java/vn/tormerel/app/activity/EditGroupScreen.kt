/*
 * Callbacks for deleting a place by adapter position and switching edit mode on or off.
 */
package vn.tormerel.app.activity

interface EditGroupScreen {

    fun deletePlaceAtPosition(
        adapterPosition: Int
    )

    fun setEditScreenChange(
        isEdit: Boolean
    )

}
