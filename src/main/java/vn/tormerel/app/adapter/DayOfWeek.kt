/*
 * Lists the weekdays with numeric codes, Sunday 0 through Saturday 6, plus UNKNOWN. The enum is
 * Parcelable by writing and reading the constant's name.
 */
package vn.tormerel.app.adapter

import android.os.Parcel
import android.os.Parcelable

enum class DayOfWeek(val day: Int): Parcelable {
    SUNDAY(0),
    MONDAY(1),
    TUESDAY(2),
    WEDNESDAY(3),
    THURSDAY(4),
    FRIDAY(5),
    SATURDAY(6),
    UNKNOWN(7);

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DayOfWeek> = object : Parcelable.Creator<DayOfWeek> {
            // Reads back the name written by writeToParcel. A missing string throws at the
            // non-null assertion, and a name matching no constant makes valueOf throw.
            override fun createFromParcel(source: Parcel): DayOfWeek? = DayOfWeek.valueOf(source.readString()!!)
            override fun newArray(size: Int): Array<DayOfWeek?> = arrayOfNulls(size)
        }

        /**
         * Any code outside 0..6 maps to UNKNOWN, including 7, which reaches it through else.
         */
        fun from(day: Int): DayOfWeek {
            return when (day) {
                0 -> SUNDAY
                1 -> MONDAY
                2 -> TUESDAY
                3 -> WEDNESDAY
                4 -> THURSDAY
                5 -> FRIDAY
                6 -> SATURDAY
                else -> UNKNOWN
            }
        }
    }

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(name)
}
