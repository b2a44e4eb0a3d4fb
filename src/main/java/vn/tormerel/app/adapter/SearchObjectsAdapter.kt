/*
 * Shows search objects through a ListAdapter, whose diff callback compares by id for identity and
 * by equality for contents. Holders come from SearchObjectsItemViewHolder.create with the shared
 * presenter. Binding goes through the presenter by position, not through the list held by the
 * adapter.
 */
package vn.tormerel.app.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter

import vn.tormerel.app.adapter.holders.SearchObjectsItemViewHolder
import vn.tormerel.app.models.ObjectModel
import vn.tormerel.app.presenters.SearchObjectsPresenter

class SearchObjectsAdapter(
    private val searchObjectsPresenter: SearchObjectsPresenter
) : ListAdapter<ObjectModel, SearchObjectsItemViewHolder>(
    objectsDiffUtil
) {
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SearchObjectsItemViewHolder {
        return SearchObjectsItemViewHolder.create(
            parent,
            searchObjectsPresenter
        )
    }

    override fun onBindViewHolder(holder: SearchObjectsItemViewHolder, position: Int) {
        // getItem is not used here; the presenter resolves the position against its own data.
        searchObjectsPresenter.onBindObjectAtPosition(position, holder)
    }

    companion object {
        val objectsDiffUtil: DiffUtil.ItemCallback<ObjectModel> = object : DiffUtil.ItemCallback<ObjectModel>() {
            // Same id means the same object, letting DiffUtil move or update a row instead of
            // replacing it.
            override fun areItemsTheSame(
                oldItem: ObjectModel,
                newItem: ObjectModel
            ): Boolean = oldItem.id == newItem.id

            // Uses ObjectModel equality, so a changed field makes the row rebind.
            override fun areContentsTheSame(
                oldItem: ObjectModel,
                newItem: ObjectModel
            ): Boolean = oldItem == newItem

        }
    }
}
