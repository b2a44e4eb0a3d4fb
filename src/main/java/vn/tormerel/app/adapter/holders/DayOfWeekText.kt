package vn.tormerel.app.adapter.holders

import android.content.Context

import vn.tormerel.app.R
import vn.tormerel.app.adapter.DayOfWeek
import vn.tormerel.app.adapter.OpenCloseType

/**
 * The day's name in the app's language; UNKNOWN has none.
 */
internal fun dayOfWeekText(context: Context, day: DayOfWeek): String {
    val resId = when (day) {
        DayOfWeek.SUNDAY -> R.string.sunday
        DayOfWeek.MONDAY -> R.string.monday
        DayOfWeek.TUESDAY -> R.string.tuesday
        DayOfWeek.WEDNESDAY -> R.string.wednesday
        DayOfWeek.THURSDAY -> R.string.thursday
        DayOfWeek.FRIDAY -> R.string.friday
        DayOfWeek.SATURDAY -> R.string.saturday
        DayOfWeek.UNKNOWN -> return ""
    }
    return context.getString(resId)
}

/**
 * What a day's hours read: the "HH:mm - HH:mm" text when open, else open all day or closed.
 */
internal fun openCloseText(context: Context, openCloseType: OpenCloseType, timeOpenClose: String): String {
    return when (openCloseType) {
        OpenCloseType.OPEN -> timeOpenClose
        OpenCloseType.OPEN_ALL_DAY -> context.getString(R.string.openAllDay)
        OpenCloseType.CLOSE -> context.getString(R.string.closed)
    }
}
