/*
 * Defines three travel modes, each with a lowercase raw string, and lets them pass through a
 * Parcel by constant name.
 */
package vn.tormerel.services

import android.os.Parcel
import android.os.Parcelable

enum class MFTravelMode(val rawValue: String) : Parcelable
{
    CAR("car"),
    BIKE("bike"),
    FOOT("foot");

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
    }

    class Creator : Parcelable.Creator<MFTravelMode> {
        override fun createFromParcel(parcel: Parcel): MFTravelMode {
            // Reads back the name that writeToParcel wrote, so valueOf finds the matching
            // constant; a null string throws here.
            return valueOf(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<MFTravelMode?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MFTravelMode> = Creator()

        /**
         * Maps a raw string such as "bike" to BIKE; null or any unknown string yields null.
         */
        fun fromValue(travelMode: String?): MFTravelMode? {
            return when (travelMode) {
                "car" -> CAR
                "bike" -> BIKE
                "foot" -> FOOT
                else -> null
            }
        }
    }
}
