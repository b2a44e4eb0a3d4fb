/*
 * Shows selectable place types by combining ListAdapter diffing with presenter-driven binding.
 * Submitted lists decide the item count and the change animations, while ChooseCategoryPresenter
 * creates the holders and fills each one by position.
 */
package vn.tormerel.app.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import vn.tormerel.app.adapter.holders.ChooseCategoryViewHolder
import vn.tormerel.app.models.PlaceTypeOnline
import vn.tormerel.app.presenters.ChooseCategoryPresenter

class ChooseCategoryAdapter(
    private val chooseCategoryPresenter: ChooseCategoryPresenter
) : ListAdapter<PlaceTypeOnline, ChooseCategoryViewHolder>(
    typeDifferCallback
) {

    companion object {
        private val typeDifferCallback = object : DiffUtil.ItemCallback<PlaceTypeOnline>() {
            override fun areItemsTheSame(oldItem: PlaceTypeOnline, newItem: PlaceTypeOnline): Boolean  {
                // Identity is the id alone, so a place type with the same id but changed fields is
                // treated as the same row updated in place.
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: PlaceTypeOnline, newItem: PlaceTypeOnline): Boolean {
                return oldItem == newItem
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChooseCategoryViewHolder {
        return ChooseCategoryViewHolder.create(parent, chooseCategoryPresenter)
    }

    override fun onBindViewHolder(holder: ChooseCategoryViewHolder, position: Int) {
        // getItem is not called here, so the presenter decides which place type appears at each
        // position.
        chooseCategoryPresenter.onBindPlaceTypeAtPosition(position, holder)
    }
}
