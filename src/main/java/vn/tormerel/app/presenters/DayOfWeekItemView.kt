/*
 * A weekday cell whose label, text color and background follow selection.
 */
package vn.tormerel.app.presenters

import vn.tormerel.app.adapter.DayOfWeek

interface DayOfWeekItemView {
  fun updateDayOfWeek(day: DayOfWeek)

  fun updateTextColor(isSelectedDay: Boolean)

  fun updateBackground(isSelectedDay: Boolean)
}
