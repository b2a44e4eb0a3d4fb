/*
 * Lets a business hours screen be asked to edit one day's hours, which may be null.
 */
package vn.tormerel.app.activity

import vn.tormerel.app.adapter.DayOfWeek
import vn.tormerel.app.models.BusinessHours

interface BusinessHoursView {
  fun onEditBusinessHourAtDay(day: DayOfWeek, businessHours: BusinessHours?)
}
