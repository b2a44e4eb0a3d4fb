/*
 * Binds one weekday row of the business hours list. The presenter fills its two texts through
 * updateDayOfWeek and updateBusinessHours, both formatted by the shared helpers in DayOfWeekText.
 * A tap on the row goes back to the presenter as an edit request for that row's position.
 */
package vn.tormerel.app.adapter.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import vn.tormerel.app.R
import vn.tormerel.app.adapter.DayOfWeek
import vn.tormerel.app.adapter.OpenCloseType
import vn.tormerel.app.presenters.BusinessHoursItemView
import vn.tormerel.app.presenters.BusinessHoursPresenter

/**
 * One weekday of the business hours screen: its name and hours; a tap edits that day.
 */
class BusinessHoursViewHolder(
    view: View,
    presenter: BusinessHoursPresenter
) : RecyclerView.ViewHolder(view), BusinessHoursItemView {

    private val dayOfWeekTextView: TextView = itemView.findViewById(R.id.businessHoursDayOfWeek)
    private val timeTextView: TextView = itemView.findViewById(R.id.businessHoursTime)

    init {
        itemView.setOnClickListener {
            // The position is read at tap time, so it follows moves. During a removal it can be
            // RecyclerView.NO_POSITION, which is passed on unchanged.
            presenter.onEditButtonClick(bindingAdapterPosition)
        }
    }

    override fun updateDayOfWeek(dayOfWeek: DayOfWeek) {
        dayOfWeekTextView.text = dayOfWeekText(itemView.context, dayOfWeek)
    }

    override fun updateBusinessHours(openCloseType: OpenCloseType, timeOpenClose: String) {
        timeTextView.text = openCloseText(itemView.context, openCloseType, timeOpenClose)
    }

    companion object {
        fun create(parent: ViewGroup, presenter: BusinessHoursPresenter): BusinessHoursViewHolder {
            // attachToRoot is false because the RecyclerView attaches the row itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.business_hours_item_view, parent, false)
            return BusinessHoursViewHolder(view, presenter)
        }
    }
}
