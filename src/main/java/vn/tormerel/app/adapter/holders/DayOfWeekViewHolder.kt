/*
 * Binds one day in the list of days to pick. The presenter sets the name through updateDayOfWeek
 * and the selected look through updateTextColor and updateBackground. A tap passes the row's
 * position and the holder itself to the presenter, so the presenter can restyle this row directly.
 */
package vn.tormerel.app.adapter.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import vn.tormerel.app.R
import vn.tormerel.app.adapter.DayOfWeek
import vn.tormerel.app.presenters.DayOfWeekItemView
import vn.tormerel.app.presenters.DayOfWeekPresenter

/**
 * One weekday to pick for the hours being edited; a tap adds it to or takes it from the days.
 */
class DayOfWeekViewHolder(
    view: View,
    presenter: DayOfWeekPresenter
) : RecyclerView.ViewHolder(view), DayOfWeekItemView {

    private val dayTextView: TextView = itemView.findViewById(R.id.dayOfWeekName)

    init {
        itemView.setOnClickListener {
            presenter.onDayOfWeekClickAtPosition(bindingAdapterPosition, this)
        }
    }

    override fun updateDayOfWeek(day: DayOfWeek) {
        dayTextView.text = dayOfWeekText(itemView.context, day)
    }

    override fun updateTextColor(isSelectedDay: Boolean) {
        // Selected rows read white on the item_selected background, and the others read gray on
        // item_unselected. updateBackground needs the same flag, or the text and background will
        // not match.
        val colorRes = if (isSelectedDay) R.color.white else R.color.textGrayColor
        dayTextView.setTextColor(ContextCompat.getColor(itemView.context, colorRes))
    }

    override fun updateBackground(isSelectedDay: Boolean) {
        itemView.setBackgroundResource(if (isSelectedDay) R.drawable.item_selected else R.drawable.item_unselected)
    }

    companion object {
        fun create(parent: ViewGroup, presenter: DayOfWeekPresenter): DayOfWeekViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.day_of_week_item_view, parent, false)
            return DayOfWeekViewHolder(view, presenter)
        }
    }
}
