/*
 * Carries an id and a name, both nullable, and lets Android flatten them into a Parcel and rebuild
 * them through CREATOR.
 */
package vn.tormerel.app.models

import android.os.Parcel
import android.os.Parcelable

data class PlaceTypeOnline (
    val id: String?,
    val name: String?
) : Parcelable {
    /**
     * Reads id then name, matching the order writeToParcel writes them; swapping either side would
     * mix up the two fields.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PlaceTypeOnline> {
        override fun createFromParcel(parcel: Parcel): PlaceTypeOnline {
            return PlaceTypeOnline(parcel)
        }

        override fun newArray(size: Int): Array<PlaceTypeOnline?> {
            return arrayOfNulls(size)
        }
    }

}
