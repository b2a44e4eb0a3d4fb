/*
 * Keeps the full category list and a filtered copy that rows read, and filters by name ignoring
 * accents and case. performFiltering builds a new list from categoryList. publishResults hands
 * that list to the view as an array. The filtered list changes only when
 * updateCategoryListFiltered is called. Binding and clicks index the filtered list, so positions
 * refer to what is shown. The view is held weakly, so clicks or results that arrive after it is
 * gone are dropped.
 */
package vn.tormerel.app.presenters

import android.widget.Filter
import android.widget.Filterable

import java.lang.ref.WeakReference

import vn.tormerel.app.adapter.holders.CategoryViewHolder
import vn.tormerel.app.models.PlaceTypeOnline
import vn.tormerel.app.ui.CategoryListView
import vn.tormerel.app.utils.MapUtils

class CategoryListPresenter(
  private val categoryListWeakReference: WeakReference<CategoryListView>
) : Filterable {
  // Replaced whole, never changed in place, so the filter's worker thread reads a complete list.
  @Volatile private var categoryList: List<PlaceTypeOnline> = listOf()
  /**
   * Holds what the rows show. updateCategoryList resets it to the whole list, so any filter in
   * effect is lost until it is run again.
   */
  private val categoryListFiltered = mutableListOf<PlaceTypeOnline>()

  /**
   * Counts filtered rows, not all categories.
   */
  val categoryListSize get() = categoryListFiltered.size

  fun updateCategoryList(categoryList: List<PlaceTypeOnline>) {
    // toList takes a copy, so later changes to the caller's list do not reach the filter.
    this.categoryList = categoryList.toList()

    this.categoryListFiltered.clear()
    this.categoryListFiltered.addAll(categoryList)
  }

  /**
   * Applies filter results handed back through the view.
   */
  fun updateCategoryListFiltered(categoryListFiltered: Array<PlaceTypeOnline>) {
    this.categoryListFiltered.clear()
    this.categoryListFiltered.addAll(categoryListFiltered)
  }

  fun onBindPlaceTypeAtPosition(position: Int, holder: CategoryViewHolder) {
    // This only guards an empty list. A position past the end of a non-empty list still throws.
    if (categoryListFiltered.isEmpty()) return

    val placeType = categoryListFiltered[position]
    updatePlaceTypeName(placeType, holder)
  }

  private fun updatePlaceTypeName(placeType: PlaceTypeOnline, holder: CategoryViewHolder) {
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
        // The query is stripped of accents the same way as each name below. A query and a name
        // that differ only in accents or case therefore match.
        val charString = MapUtils.stripAccents(constraint.toString())

        val filteredList = mutableListOf<PlaceTypeOnline>()

        // An empty query returns every category.
        if (charString.isEmpty()) {
          filteredList.addAll(categoryList)
        } else {
          val tempList = categoryList.filter {
            // A null name matches only the empty query, which is handled above, so it never
            // matches here.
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
        val categoryListView = categoryListWeakReference.get() ?: return
        // The cast works because performFiltering always stores a MutableList in values.
        categoryListView.updateCategoryListFiltered((results.values as MutableList<PlaceTypeOnline>).toTypedArray())
      }
    }
  }
}
