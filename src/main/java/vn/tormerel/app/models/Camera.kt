/*
 * A camera state: optional zoom, bearing and tilt doubles and an optional target Location, mapped
 * by Gson and parcelable. Every field is written as a 1/0 presence flag followed by its value only
 * when present. The Creator reads them back in the same fixed order.
 */
package vn.tormerel.app.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Camera(
    @SerializedName("zoom")
    var zoom: Double?, @SerializedName("bearing")
    var bearing: Double?, @SerializedName("tilt")
    var tilt: Double?, @SerializedName("target")
    var target: Location?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * For example, zoom 15.0, bearing null, tilt 30.0 and target null write 1, 15.0, 0, 1, 30.0,
     * 0. A missing value costs only its flag.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (zoom != null) {
            parcel.writeInt(1)
            parcel.writeDouble(zoom!!)
        } else {
            parcel.writeInt(0)
        }
        if (bearing != null) {
            parcel.writeInt(1)
            parcel.writeDouble(bearing!!)
        } else {
            parcel.writeInt(0)
        }
        if (tilt != null) {
            parcel.writeInt(1)
            parcel.writeDouble(tilt!!)
        } else {
            parcel.writeInt(0)
        }
        if (target != null) {
            parcel.writeInt(1)
            target!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    class Creator : Parcelable.Creator<Camera?> {
        /**
         * This always returns a non-null Camera, although the Creator's type parameter allows
         * null.
         */
        override fun createFromParcel(parcel: Parcel): Camera {
            // Arguments are evaluated left to right, so each flag is read just before the double
            // or Location it guards.
            return Camera(
                if (parcel.readInt() != 0) parcel.readDouble() else null,
                if (parcel.readInt() != 0) parcel.readDouble() else null,
                if (parcel.readInt() != 0) parcel.readDouble() else null,
                if (parcel.readInt() != 0) Location.CREATOR.createFromParcel(parcel) else null
            )
        }

        override fun newArray(size: Int): Array<Camera?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Camera?> = Creator()
    }
}
