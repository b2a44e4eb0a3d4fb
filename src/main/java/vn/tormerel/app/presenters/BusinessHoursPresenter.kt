/*
 * Turns list rows into weekdays and fills each row from the shared businessHours list, then
 * forwards edit taps to the screen. Binding and clicking use the same position-to-day shift, so a
 * given row shows and edits the same entry. The list is public and mutable, and a row reflects
 * changes only when rebound. The screen is held weakly, so taps after it is gone are dropped.
 */
package vn.tormerel.app.presenters

import java.lang.ref.WeakReference

import vn.tormerel.app.activity.BusinessHoursView
import vn.tormerel.app.adapter.DayOfWeek
import vn.tormerel.app.adapter.OpenCloseType
import vn.tormerel.app.models.BusinessHours
import vn.tormerel.app.utils.TimeUtils

class BusinessHoursPresenter(
  val businessHours: MutableList<BusinessHours>,
  private val businessHoursViewWeakReference: WeakReference<BusinessHoursView>
) {

  fun onBindBusinessHoursAtPosition(position: Int, holder: BusinessHoursItemView) {
    // shift the list position by one day, wrapping within the week
    val day = (position + 1) % 7

    holder.updateDayOfWeek(DayOfWeek.from(day))
    updateBusinessHours(day, holder)
  }

  private fun updateBusinessHours(day: Int, holder: BusinessHoursItemView) {
    // Only the first entry for a day counts. An entry with a null open is never found, so that day
    // shows as closed.
    val selected = businessHours.firstOrNull {it.open?.day == day}

    var type = OpenCloseType.CLOSE
    var timeOpenClose = ""

    if (selected != null) {
      // An open time of "0000" with no close time means open all day. If neither time is present,
      // the day stays closed.
      if (selected.open?.time == "0000" && selected.close?.time == null) {
        type = OpenCloseType.OPEN_ALL_DAY
      } else if (selected.open?.time == null && selected.close?.time == null) {
        type = OpenCloseType.CLOSE
      } else {
        // missing open/close times default to the start and end of the day
        type = OpenCloseType.OPEN
        // Example: open "0900" with a null close shows converted 0900 through converted 2359.
        timeOpenClose =
          "${TimeUtils.convertToTime(selected.open?.time ?: "0000")} - ${
            TimeUtils.convertToTime(selected.close?.time ?: "2359")
          }"
      }
    }

    holder.updateBusinessHours(type, timeOpenClose)
  }

  fun onEditButtonClick(position: Int) {
    val businessHourView = businessHoursViewWeakReference.get() ?: return

    // shift the list position by one day, wrapping within the week
    val day = (position + 1) % 7

    val selectedBusinessHour = businessHours.firstOrNull {it.open?.day == day}

    businessHourView.onEditBusinessHourAtDay(DayOfWeek.from(day), selectedBusinessHour)
  }
}
