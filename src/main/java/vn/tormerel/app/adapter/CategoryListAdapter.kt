/*
 * Shows place-type categories whose list lives in CategoryListPresenter. The adapter inflates rows
 * and asks the presenter for the count and for binding at each position. Its two update methods
 * push new data into the presenter before redrawing.
 */
package vn.tormerel.app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.tormerel.app.R
import vn.tormerel.app.adapter.holders.CategoryViewHolder
import vn.tormerel.app.models.PlaceTypeOnline
import vn.tormerel.app.presenters.CategoryListPresenter

class CategoryListAdapter(private val categoryListPresenter: CategoryListPresenter): RecyclerView.Adapter<CategoryViewHolder>()  {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val recyclerViewItem = LayoutInflater.from(parent.context).inflate(R.layout.category_list_item,
            parent, false)
        return CategoryViewHolder(categoryListPresenter, recyclerViewItem)
    }

    override fun getItemCount(): Int {
        return categoryListPresenter.categoryListSize
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        categoryListPresenter.onBindPlaceTypeAtPosition(position, holder)
    }

    /**
     * Replaces the presenter's full list. notifyDataSetChanged then makes the RecyclerView
     * re-query the count and rebind every row.
     */
    fun updatePlaceTypeCategory(data: List<PlaceTypeOnline>) {
        categoryListPresenter.updateCategoryList(data)
        notifyDataSetChanged()
    }

    /**
     * Same flow for the filtered array, so the visible rows follow whatever categoryListSize
     * reports afterwards.
     */
    fun updateCategoryListFiltered(data: Array<PlaceTypeOnline>) {
        categoryListPresenter.updateCategoryListFiltered(data)
        notifyDataSetChanged()
    }
}
