/*
 * Lists saved location groups, with the SavedPresenter holding the group array, giving the count
 * and binding each row. An update goes into the presenter first and then triggers a full redraw,
 * so the adapter itself keeps no data beyond its context and presenter.
 */
package vn.tormerel.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import vn.tormerel.app.R
import vn.tormerel.app.adapter.holders.LocationGroupViewHolder
import vn.tormerel.app.models.LocationGroup
import vn.tormerel.app.presenters.SavedPresenter

class SavedListAdapter(
    private val context: Context,
    private var presenter: SavedPresenter
) :
    RecyclerView.Adapter<LocationGroupViewHolder>() {

    fun updateLocationGroupList(locationGroupList: Array<LocationGroup>) {
        // Order matters: notifyDataSetChanged after the presenter has the new array, or the redraw
        // would read the old list.
        presenter.updateLocationGroupList(locationGroupList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): LocationGroupViewHolder {
        // Uses the constructor context, not the parent's, for inflation.
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_location_group, viewGroup, false)
        return LocationGroupViewHolder(view, presenter)
    }

    override fun getItemCount(): Int {
        return presenter.getLocationGroupListSize()
    }

    /**
     * The holder gets the presenter at creation too, so events from a row can reach it.
     */
    override fun onBindViewHolder(locationGroupViewHolder: LocationGroupViewHolder, position: Int) {
        presenter.onBindLocationGroupViewAtPosition(
            position,
            locationGroupViewHolder
        )
    }
}
