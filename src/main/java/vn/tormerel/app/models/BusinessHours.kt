/*
 * Opening and closing times, each an optional OpenCloseHours, parcelled as a presence flag
 * followed by the nested object. The companion adds two factories: openAllDay, which fills only
 * the open side, and from, which copies the open side.
 */
package vn.tormerel.app.models

import android.os.Parcel
import android.os.Parcelable

data class BusinessHours(var open: OpenCloseHours?, var close: OpenCloseHours?) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order is open flag, open body, close flag, close body. For example, with only close set,
     * the parcel holds 0, 1, then close's fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (open != null) {
            parcel.writeInt(1)
            open!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (close != null) {
            parcel.writeInt(1)
            close!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    class Creator : Parcelable.Creator<BusinessHours> {
        override fun createFromParcel(parcel: Parcel): BusinessHours {
            // Starts with both fields null and assigns them in parcel order. That way open is
            // always read before close.
            val businessHours = BusinessHours(null, null)
            businessHours.open = if (parcel.readInt() != 0)
                OpenCloseHours.CREATOR.createFromParcel(parcel)
            else
                null
            businessHours.close = if (parcel.readInt() != 0)
                OpenCloseHours.CREATOR.createFromParcel(parcel)
            else
                null
            return businessHours
        }

        override fun newArray(size: Int): Array<BusinessHours?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BusinessHours> = Creator()

        @JvmStatic
        fun openAllDay(): BusinessHours {
            // Passes null and "0000" to OpenCloseHours and leaves close null.
            return BusinessHours(OpenCloseHours(null, "0000"), null)
        }

        @JvmStatic
        fun from(open: OpenCloseHours, close: OpenCloseHours?): BusinessHours {
            // open is replaced by the result of its copy(), while close is kept as the caller's
            // own object.
            return BusinessHours(open.copy(), close)
        }
    }
}
