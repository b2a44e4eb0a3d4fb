/*
 * Shows an editable list of group entries, which may be places or location infos, in a
 * RecyclerView. Each row holder is built with the presenter, and both the row count and the
 * binding of each position are handed to it. The comparator only decides how submitted lists are
 * diffed.
 */
package vn.tormerel.app.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import vn.tormerel.app.adapter.holders.EditGroupViewHolder
import vn.tormerel.app.models.BasePlace
import vn.tormerel.app.models.LocationInfos
import vn.tormerel.app.models.Place
import vn.tormerel.app.presenters.EditGroupPlacesPresenter

class EditGroupAdapter(
    private val presenter: EditGroupPlacesPresenter
) : ListAdapter<BasePlace, EditGroupViewHolder>(placeComparator) {

    companion object {
        /**
         * Two entries match only when both are the same model type with equal ids, so a Place with
         * id 5 and a LocationInfos with id 5 count as different items.
         */
        private val placeComparator = object : DiffUtil.ItemCallback<BasePlace>() {
            override fun areItemsTheSame(oldItem: BasePlace, newItem: BasePlace): Boolean {
                return (oldItem is Place && newItem is Place
                        && oldItem.id == newItem.id)
                        || (oldItem is LocationInfos && newItem is LocationInfos
                        && oldItem.id == newItem.id)
            }

            override fun areContentsTheSame(oldItem: BasePlace, newItem: BasePlace): Boolean {
                return (oldItem is Place && newItem is Place
                        && oldItem == newItem)
                        || (oldItem is LocationInfos && newItem is LocationInfos
                        && oldItem == newItem)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EditGroupViewHolder {
        return EditGroupViewHolder.create(parent, presenter)
    }

    /**
     * The count comes from the presenter, not from the list held by ListAdapter, so the two must
     * stay in step.
     */
    override fun getItemCount(): Int {
        return presenter.placeListSize
    }

    override fun onBindViewHolder(holder: EditGroupViewHolder, position: Int) {
        presenter.onBindPlaceAtPosition(position, holder)
    }
}
