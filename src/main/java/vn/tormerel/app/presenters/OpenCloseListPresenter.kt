/*
 * Builds a seven-day opening-hours list that starts from today. Each row index is turned into a
 * weekday number, and today's row is bolded. The matching business-hours entry then decides
 * whether the row shows closed, open all day, or an open-close time range.
 */
package vn.tormerel.app.presenters

import java.util.Calendar

import vn.tormerel.app.adapter.DayOfWeek
import vn.tormerel.app.adapter.OpenCloseType
import vn.tormerel.app.models.BusinessHours
import vn.tormerel.app.utils.TimeUtils

class OpenCloseListPresenter(private val businessHours: List<BusinessHours>) {

    /**
     * Calendar.DAY_OF_WEEK is read once at construction (1 = Sunday to 7 = Saturday), so the rows
     * do not shift if the list outlives midnight.
     */
    private var currentDay: Int

    init {
        val calendar = Calendar.getInstance()
        currentDay = calendar[Calendar.DAY_OF_WEEK]
    }

    fun onBindOpenCloseItemViewAtPosition(position: Int, holder: OpenCloseItemView) {
        // Rows start at today; days are 0-based from Sunday
        val day = (position + currentDay - 1) % 7
        holder.setBold(position == 0)
        holder.updateDayOfWeek(DayOfWeek.from(day))
        updateTimeOpenClose(day, holder)
    }

    private fun updateTimeOpenClose(day: Int, holder: OpenCloseItemView) {
        // Only the first entry whose open day matches is used; any later entries for the same day
        // are ignored.
        val item = businessHours.firstOrNull { it.open?.day == day }
        if (item == null) {
            holder.updateTimeOpenClose(OpenCloseType.CLOSE, "")
        } else if (item.open?.time == "0000" && item.close?.time == null) {
            holder.updateTimeOpenClose(OpenCloseType.OPEN_ALL_DAY, "")
        } else if (item.open?.time == null && item.close?.time == null) {
            holder.updateTimeOpenClose(OpenCloseType.CLOSE, "")
        } else {
            // A missing open time defaults to 0000 and a missing close time to 2359 before
            // formatting.
            val open = TimeUtils.convertToTime(item.open?.time ?: "0000")
            val close = TimeUtils.convertToTime(item.close?.time ?: "2359")
            val textTime = "$open - $close"
            holder.updateTimeOpenClose(OpenCloseType.OPEN, textTime)
        }
    }
}
