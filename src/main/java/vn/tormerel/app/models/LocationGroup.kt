/*
 * Holds a user's named group of places and lets it be written to and rebuilt from an Android
 * Parcel. writeToParcel writes five nullable strings, then three optional arrays, each as a
 * presence int, an element count and the elements in their own parcel form.
 * CREATOR.createFromParcel reads the same values back in the same order, so both methods must
 * change together.
 */
package vn.tormerel.app.models

import android.os.Parcel
import android.os.Parcelable

data class LocationGroup(
    val id: String?,
    val userid: String?,
    val locationId: String?,
    var name: String?,
    val description: String?,
    val places: Array<PlaceInfos>?,
    val placeInfos: Array<Place>?,
    val locationInfos: Array<LocationInfos>?,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(userid)
        parcel.writeString(locationId)
        parcel.writeString(name)
        parcel.writeString(description)
        // Array layout: 1, the count, then each element; a null array writes only 0. An empty
        // array writes 1 then 0, so it reads back as an empty array, not as null.
        if (places != null) {
            parcel.writeInt(1)
            parcel.writeInt(places.size)
            for (i in places.indices) {
                places[i].writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }

        if (placeInfos != null) {
            parcel.writeInt(1)
            parcel.writeInt(placeInfos.size)
            for (i in placeInfos.indices) {
                placeInfos[i].writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }

        if (locationInfos != null) {
            parcel.writeInt(1)
            parcel.writeInt(locationInfos.size)
            for (i in locationInfos.indices) {
                locationInfos[i].writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<LocationGroup> {
        override fun createFromParcel(parcel: Parcel): LocationGroup {
            // Constructor arguments are evaluated left to right, which follows the order
            // writeToParcel used; moving one read shifts every later one.
            return LocationGroup(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) {
                    // The count is read once, then the initializer runs that many times, each call
                    // taking the next PlaceInfos from the parcel in index order.
                    Array(parcel.readInt()) { PlaceInfos.createFromParcel(parcel) }
                } else null,
                if (parcel.readInt() != 0) {
                    Array(parcel.readInt()) { Place.createFromParcel(parcel) }
                } else null,
                if (parcel.readInt() != 0) {
                    Array(parcel.readInt()) { LocationInfos.createFromParcel(parcel) }
                } else null)
        }

        /**
         * Returns size empty slots that the Parcel machinery fills when it reads a typed array of
         * LocationGroup.
         */
        override fun newArray(size: Int): Array<LocationGroup?> {
            return arrayOfNulls(size)
        }
    }
}
