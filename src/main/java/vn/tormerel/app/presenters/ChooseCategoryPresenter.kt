/*
 * Offers the same accent- and case-insensitive name filtering as the category list, plus a set of
 * checked categories that survives filtering. Check state comes from _categoryListSelected through
 * contains, so it follows the category and not the row position. Ticking a box edits the selection
 * and notifies the view. Filter results go to the view as an array and reach the rows only through
 * updateCategoryListFiltered. The view is held weakly, so calls after it is gone are dropped.
 */
package vn.tormerel.app.presenters

import android.widget.Filter
import android.widget.Filterable

import java.lang.ref.WeakReference

import vn.tormerel.app.models.PlaceTypeOnline
import vn.tormerel.app.ui.CategoryListView
import vn.tormerel.app.utils.MapUtils

class ChooseCategoryPresenter(
  private val categoryListWeakReference: WeakReference<CategoryListView>
) : Filterable {
  /**
   * This is the full list the filter searches. It is replaced in place with clear and addAll.
   */
  private val categoryList = mutableListOf<PlaceTypeOnline>()
  private val categoryListFiltered = mutableListOf<PlaceTypeOnline>()

  private val _categoryListSelected = mutableListOf<PlaceTypeOnline>()
  /**
   * This is a read-only view of the live selection, so readers see later edits.
   */
  val categoryListSelected: List<PlaceTypeOnline> get() = _categoryListSelected

  /**
   * Replaces the selection without notifying the view. Rows show the new selection when they are
   * next bound.
   */
  fun updateCategoryListSelected(types: List<PlaceTypeOnline>) {
    _categoryListSelected.clear()
    _categoryListSelected.addAll(types)
  }

  /**
   * Also resets the filtered list, so rows show everything until the next filter. The selection is
   * kept.
   */
  fun updateCategoryList(categoryList: List<PlaceTypeOnline>) {
    this.categoryList.clear()
    this.categoryList.addAll(categoryList)

    this.categoryListFiltered.clear()
    this.categoryListFiltered.addAll(categoryList)
  }

  fun updateCategoryListFiltered(categoryListFiltered: Array<PlaceTypeOnline>) {
    this.categoryListFiltered.clear()
    this.categoryListFiltered.addAll(categoryListFiltered)
  }

  fun onBindPlaceTypeAtPosition(position: Int, holder: ChooseCategoryItemView) {
    // This only guards an empty list. An out-of-range position on a non-empty list still throws.
    if (categoryListFiltered.isEmpty()) return

    val placeType = categoryListFiltered[position]

    updatePlaceTypeName(placeType, holder)
    updateCheckBox(placeType, holder)
  }

  private fun updateCheckBox(placeType: PlaceTypeOnline, holder: ChooseCategoryItemView) {
    // contains uses equals, so an equal category selected under another filter still shows
    // checked.
    holder.updateCheckBox(_categoryListSelected.contains(placeType))
  }

  private fun updatePlaceTypeName(placeType: PlaceTypeOnline, holder: ChooseCategoryItemView) {
    val placeTypeName = placeType.name ?: ""
    holder.updatePlaceTypeName(placeTypeName)
  }

  fun onPlaceTypeAtPositionClick(position: Int) {
    if (categoryListFiltered.isEmpty()) return

    val selectedPlaceType = categoryListFiltered[position]

    val categoryListView = categoryListWeakReference.get() ?: return
    categoryListView.onPlaceTypeClicked(selectedPlaceType)
  }

  override fun getFilter(): Filter {
    return object : Filter() {
      override fun performFiltering(constraint: CharSequence?): FilterResults {
        // Matching works as in the category list: accents are stripped and case is ignored, and an
        // empty query keeps every category.
        val charString = MapUtils.stripAccents(constraint.toString())

        val filteredList = mutableListOf<PlaceTypeOnline>()

        if (charString.isEmpty()) {
          filteredList.addAll(categoryList)
        } else {
          val tempList = categoryList.filter {
            val name = it.name ?: ""
            MapUtils.stripAccents(name).contains(charString, ignoreCase = true)
          }
          filteredList.addAll(tempList)
        }

        val filterResults = FilterResults()
        filterResults.values = filteredList

        return filterResults
      }

      override fun publishResults(constraint: CharSequence?, results: FilterResults) {
        val chooseCategoryView = categoryListWeakReference.get() ?: return
        // The cast works because performFiltering always stores a MutableList in values.
        chooseCategoryView.updateCategoryListFiltered((results.values as MutableList<PlaceTypeOnline>).toTypedArray())
      }
    }
  }

  /**
   * The position indexes the filtered list. Any out-of-range position throws, including every
   * position on an empty list.
   */
  fun onCheckedChangeAtPosition(bindingAdapterPosition: Int, checked: Boolean) {
    val selectedCategory = categoryListFiltered[bindingAdapterPosition]
    if (checked) {
      // If the category is already selected, the method returns without notifying the view, so
      // repeated checks never add a duplicate.
      if (_categoryListSelected.contains(selectedCategory)) return

      _categoryListSelected.add(selectedCategory)
    } else if (_categoryListSelected.contains(selectedCategory)) {
      _categoryListSelected.remove(selectedCategory)
    }

    val categoryListView = categoryListWeakReference.get() ?: return
    categoryListView.onCheckedChange()
  }
}
