/*
 * Parcels two nullable strings by position: writeToParcel writes placeId then description, and
 * createFromParcel reads them back in that order.
 */
package vn.tormerel.app.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A place saved in a group and the user's note on it.
 */
data class PlaceInfos(
    val placeId: String?,
    var description: String?
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(placeId)
        parcel.writeString(description)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PlaceInfos> {
        override fun createFromParcel(parcel: Parcel): PlaceInfos {
            // The first readString is placeId; swapping the reads would silently exchange the id
            // and the note.
            return PlaceInfos(parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<PlaceInfos?> {
            return arrayOfNulls(size)
        }
    }
}
