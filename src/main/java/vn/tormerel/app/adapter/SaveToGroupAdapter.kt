/*
 * Lists location groups for saving into, keeping the list inside the SaveToGroupPresenter rather
 * than in the adapter. Callers push a new array through updateLocationGroupList, then the count
 * and each row's binding are read back from the presenter by position.
 */
package vn.tormerel.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import vn.tormerel.app.R
import vn.tormerel.app.adapter.holders.SaveToGroupViewHolder
import vn.tormerel.app.models.LocationGroup
import vn.tormerel.app.presenters.SaveToGroupPresenter

class SaveToGroupAdapter(
    private val context: Context,
    private var presenter: SaveToGroupPresenter
) :
    RecyclerView.Adapter<SaveToGroupViewHolder>() {

    fun updateLocationGroupList(locationGroupList: Array<LocationGroup>) {
        // The presenter is updated before notifyDataSetChanged, so the refresh reads the new size
        // and rows; the whole list is redrawn, not only changed items.
        presenter.updateLocationGroupList(locationGroupList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SaveToGroupViewHolder {
        // Inflates with the context given to the constructor rather than the parent's context.
        val view = LayoutInflater.from(context).inflate(R.layout.item_save_to_group, viewGroup, false)
        return SaveToGroupViewHolder(presenter, view)
    }

    override fun getItemCount(): Int {
        return presenter.getLocationGroupListSize()
    }

    override fun onBindViewHolder(saveToGroupViewHolder: SaveToGroupViewHolder, position: Int) {
        presenter.onBindLocationGroupViewAtPosition(
            position,
            saveToGroupViewHolder
        )
    }

}
