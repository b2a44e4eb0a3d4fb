/*
 * Shows the weekday rows, with DayOfWeekPresenter creating each holder and binding it by position.
 */
package vn.tormerel.app.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.tormerel.app.adapter.holders.DayOfWeekViewHolder
import vn.tormerel.app.presenters.DayOfWeekPresenter

class DayOfWeekListAdapter(private val presenter: DayOfWeekPresenter) : RecyclerView.Adapter<DayOfWeekViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayOfWeekViewHolder {
        return DayOfWeekViewHolder.create(parent, presenter)
    }

    override fun onBindViewHolder(holder: DayOfWeekViewHolder, position: Int) {
        presenter.onBindDayOfWeekAtPosition(position, holder)
    }

    /**
     * Fixed at seven rows, so positions 0 to 6 are bound whatever the presenter holds.
     */
    override fun getItemCount(): Int {
        return 7
    }
}
