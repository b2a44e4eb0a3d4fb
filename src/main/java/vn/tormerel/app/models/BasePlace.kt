/*
 * A Parcelable base with no state of its own. The parcel holds only a 1 marker, and the Creator
 * turns it back into a plain BasePlace.
 */
package vn.tormerel.app.models

import android.os.Parcel
import android.os.Parcelable

open class BasePlace : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Only the marker is written, so any fields a subclass adds are not stored by this method.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Marker read back by the Creator to decide whether to build an instance
        parcel.writeInt(1)
    }

    class Creator : Parcelable.Creator<BasePlace?> {
        override fun createFromParcel(parcel: Parcel): BasePlace? {
            // A nonzero marker builds a new BasePlace, never a subclass; a 0 yields null.
            return if (parcel.readInt() != 0) BasePlace() else null
        }

        override fun newArray(size: Int): Array<BasePlace?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BasePlace?> = Creator()
    }
}
