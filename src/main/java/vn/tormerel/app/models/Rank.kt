/*
 * Wraps an optional numeric rank so it can travel in a Parcel, including nested inside a
 * RequestPlaceEdit parcel.
 */
package vn.tormerel.app.models

import android.os.Parcel
import android.os.Parcelable

data class Rank (
    val rank: Long?
): Parcelable {
    /**
     * A leading int marks presence: 0 means null, anything else means a long follows, so a null
     * rank is written as 0 and nothing more.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else parcel.readLong()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (rank == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(rank)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Rank> {
        override fun createFromParcel(parcel: Parcel): Rank {
            return Rank(parcel)
        }

        override fun newArray(size: Int): Array<Rank?> {
            return arrayOfNulls(size)
        }
    }

}
