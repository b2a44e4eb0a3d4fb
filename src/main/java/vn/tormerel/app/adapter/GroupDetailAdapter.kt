/*
 * Lists a group's saved locations, choosing among three row layouts by how many photos an entry
 * has. The presenter owns the data: it reports the size, gives the view type for each position and
 * binds each row. The adapter only creates holders and sends change notices after the presenter's
 * data has changed.
 */
package vn.tormerel.app.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.tormerel.app.adapter.holders.GroupDetailGreaterThanOnePhotoViewHolder
import vn.tormerel.app.adapter.holders.GroupDetailNoPhotoViewHolder
import vn.tormerel.app.adapter.holders.GroupDetailOnePhotoViewHolder
import vn.tormerel.app.models.BasePlace
import vn.tormerel.app.presenters.GroupDetailPresenter
import vn.tormerel.app.ui.GroupDetailItemView

class GroupDetailAdapter(
    private val groupDetailPresenter: GroupDetailPresenter
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * One shared pool lets the nested photo lists inside multi-photo rows reuse each other's
     * views.
     */
    private val viewPool = RecyclerView.RecycledViewPool()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than the one-photo and many-photo constants falls back to the
        // no-photo holder.
        return when (viewType) {
            GroupDetailPresenter.onePhotoLayout -> {
                GroupDetailOnePhotoViewHolder.create(parent, groupDetailPresenter)
            }
            GroupDetailPresenter.greaterThanOnePhotoLayout -> {
                GroupDetailGreaterThanOnePhotoViewHolder.create(
                    parent,
                    groupDetailPresenter,
                    viewPool
                )
            }
            else -> {
                GroupDetailNoPhotoViewHolder.create(parent, groupDetailPresenter)
            }
        }
    }

    override fun getItemCount(): Int {
        return groupDetailPresenter.getLocationSaverListSize()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Holders that are not a GroupDetailItemView are left unbound.
        if (holder is GroupDetailItemView) {
            groupDetailPresenter.onBindGroupDetailViewAtPosition(
                position,
                holder
            )
        }
    }

    override fun getItemViewType(position: Int): Int =
        groupDetailPresenter.getItemViewTypeAtPosition(position)

    fun removeDataSet(position: Int) {
        // The presenter drops the entry before the notice, so itemCount already reflects the
        // shorter list. Removing position 2 of 5 leaves 4, and rows from 2 onward are rebound to
        // their new positions.
        groupDetailPresenter.removeLocationSaveAtPosition(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, itemCount)
    }

    fun updateDataAtPosition(position: Int) {
        notifyItemChanged(position)
    }

    fun updatePlaces(data: Array<BasePlace>) {
        groupDetailPresenter.updatePlaces(data)
        notifyDataSetChanged()
    }
}
