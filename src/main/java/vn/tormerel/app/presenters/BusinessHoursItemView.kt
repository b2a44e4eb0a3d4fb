/*
 * A presenter pushes a row's weekday and its open/close state and time text here.
 */
package vn.tormerel.app.presenters

import vn.tormerel.app.adapter.DayOfWeek
import vn.tormerel.app.adapter.OpenCloseType

interface BusinessHoursItemView {
  fun updateDayOfWeek(dayOfWeek: DayOfWeek)

  fun updateBusinessHours(openCloseType: OpenCloseType, timeOpenClose: String)
}
