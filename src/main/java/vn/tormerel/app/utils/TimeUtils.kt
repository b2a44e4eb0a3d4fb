/*
 * Turns HHmm opening-hour strings like "0930" into epoch milliseconds for a weekday of the current
 * week, or into "09:30" text, and compares instants for open and same-day checks.
 * Calendar.getInstance() makes every result follow the default time zone.
 */
package vn.tormerel.app.utils

import java.util.Calendar
import java.util.Date

object TimeUtils {
    const val zeroHour: String = "0000"
    const val twentyFourHourDefault: String = "2359"

    /**
     * day counts from 0 for Sunday, because Calendar.SUNDAY is 1. Example: day 1 with "0930" gives
     * hour 9 and minutes 30 on this week's Monday. A non-numeric time gives 0L.
     */
    fun getTimeInMillis(day: Int, time: String) : Long {
        try {
            val intTime = time.toIntOrNull()
            if(intTime != null) {
                val hour = intTime / 100
                val minutes = intTime - hour * 100
                val calendar = Calendar.getInstance()
                calendar.apply {
                    set(Calendar.DAY_OF_WEEK, day + 1)
                    set(Calendar.HOUR_OF_DAY, hour)
                    set(Calendar.MINUTE, minutes)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                return calendar.timeInMillis
            }
        } catch (_: Exception){}
        return 0L
    }

    fun getCurrentHourMinute() : String {
        val dateTime = Date()
        val calendar = Calendar.getInstance()
        calendar.time = dateTime
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        return hour.toString().padStart(2, '0') + ":" + minute.toString().padStart(2, '0')
    }

    /**
     * Both bounds are inclusive, so a time equal to open or close counts as open.
     */
    fun isOpen(timeCurrent : Long, open: Long, close: Long): Boolean {
        return (timeCurrent - open) >= 0 && (close - timeCurrent) >= 0
    }

    /**
     * Example: "930" gives "09:30", and non-numeric input gives an empty string.
     */
    fun convertToTime(time: String) : String {
        try {
            val intTime = time.toIntOrNull()
            if(intTime != null) {
                val hour = intTime / 100
                val minutes = intTime - hour * 100
                return hour.toString().padStart(2, '0') + ":" + minutes.toString().padStart(2, '0')
            }
        } catch (_: Exception){}
        return ""
    }

    fun isToday(dayInMillis: Long, currentTimeInMillis: Long): Boolean {
        // The same calendar day in the default time zone.
        val day = Calendar.getInstance().apply { timeInMillis = dayInMillis }
        val today = Calendar.getInstance().apply { timeInMillis = currentTimeInMillis }
        return day.get(Calendar.YEAR) == today.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * Uses the same plus-one offset that getTimeInMillis adds to day.
     */
    fun isCurrentDay(day: Int, openDay: Int): Boolean {
        return day == openDay + 1
    }
}
