package vn.tormerel.app.models

import android.os.Parcel
import android.os.Parcelable

/**
 * One side of a day's business hours: day 0 (Sunday) to 6, time as "HHmm".
 */
data class OpenCloseHours(
    var day: Int? = null,
    var time: String?
) : Parcelable {
    /**
     * day takes a 1/0 presence flag before its value; time carries its own null marker.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        day?.let { parcel.writeInt(1); parcel.writeInt(it) } ?: parcel.writeInt(0)
        parcel.writeString(time)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<OpenCloseHours> {
        override fun createFromParcel(parcel: Parcel): OpenCloseHours {
            return OpenCloseHours(if (parcel.readInt() != 0) parcel.readInt() else null, parcel.readString())
        }

        override fun newArray(size: Int): Array<OpenCloseHours?> {
            return arrayOfNulls(size)
        }
    }
}
