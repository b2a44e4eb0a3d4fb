/*
 * Row contract that the group-place presenter fills with name and description text.
 */
package vn.tormerel.app.presenters

interface EditPlaceItemView {
    fun updateName(name: String)
    fun updateDescription(description: String)
}
