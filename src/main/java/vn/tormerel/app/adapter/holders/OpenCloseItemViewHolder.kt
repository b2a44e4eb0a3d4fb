/*
 * Shows one weekday and its hours in a place's opening-hours list. The presenter fills the row
 * through updateDayOfWeek, updateTimeOpenClose and setBold. The texts come from the helpers in
 * DayOfWeekText, and the row takes no taps.
 */
package vn.tormerel.app.adapter.holders

import android.graphics.Typeface
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import vn.tormerel.app.R
import vn.tormerel.app.adapter.DayOfWeek
import vn.tormerel.app.adapter.OpenCloseType
import vn.tormerel.app.presenters.OpenCloseItemView

/**
 * One weekday of a place's opening hours; today's row is bold.
 */
class OpenCloseItemViewHolder(view: View) : RecyclerView.ViewHolder(view), OpenCloseItemView {

    private val dayOfWeekTextView: TextView = itemView.findViewById(R.id.openCloseDayOfWeek)
    private val timeTextView: TextView = itemView.findViewById(R.id.openCloseTime)

    override fun setBold(isBold: Boolean) {
        val style = if (isBold) Typeface.BOLD else Typeface.NORMAL
        // The style goes both into the derived typeface and into setTypeface. This keeps the font
        // family and still draws bold when the family has no bold face; NORMAL undoes it.
        dayOfWeekTextView.setTypeface(Typeface.create(dayOfWeekTextView.typeface, style), style)
        timeTextView.setTypeface(Typeface.create(timeTextView.typeface, style), style)
    }

    override fun updateDayOfWeek(dayOfWeek: DayOfWeek) {
        dayOfWeekTextView.text = dayOfWeekText(itemView.context, dayOfWeek)
    }

    override fun updateTimeOpenClose(openCloseType: OpenCloseType, timeOpenClose: String) {
        timeTextView.text = openCloseText(itemView.context, openCloseType, timeOpenClose)
    }
}
