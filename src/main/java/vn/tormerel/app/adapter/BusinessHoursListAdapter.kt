/*
 * Shows business-hours rows in a RecyclerView, with BusinessHoursPresenter creating each holder
 * and filling it by position.
 */
package vn.tormerel.app.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.tormerel.app.adapter.holders.BusinessHoursViewHolder
import vn.tormerel.app.presenters.BusinessHoursPresenter

class BusinessHoursListAdapter(private val presenter: BusinessHoursPresenter) : RecyclerView.Adapter<BusinessHoursViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BusinessHoursViewHolder {
        return BusinessHoursViewHolder.create(parent, presenter)
    }

    override fun onBindViewHolder(holder: BusinessHoursViewHolder, position: Int) {
        presenter.onBindBusinessHoursAtPosition(position, holder)
    }

    /**
     * The count is fixed at seven and never asks the presenter, so the presenter must bind
     * positions 0 to 6.
     */
    override fun getItemCount(): Int {
        return 7
    }
}
