/*
 * A checkable category row whose presenter sets its name and check state.
 */
package vn.tormerel.app.presenters

interface ChooseCategoryItemView {
  fun updatePlaceTypeName(placeTypeName: String)
  fun updateCheckBox(isChecked: Boolean)
}
