package vn.tormerel.app.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A place as the backend lists it (autosuggest, search, saved groups). isDroppedPin is false for
 * places the backend knows and true for a bare point (a geocoded or dropped pin).
 */
data class Place(
    val id: String?,
    val objectId: String?,
    var name: String?,
    var address: String?,
    var location: Location?,
    var description: String?,
    val addressComponents: List<AddressComponent>?,
    val types: List<String>?,
    val photos: Array<PhotoDetail>?,
    var isDroppedPin: Boolean = true
) : BasePlace(), Parcelable {

    /**
     * Objects and lists take a 1/0 presence flag (lists then a count); strings and the string list
     * carry their own null marker. createFromParcel reads in this same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(objectId)
        parcel.writeString(name)
        parcel.writeString(address)
        location?.let { parcel.writeInt(1); it.writeToParcel(parcel, 0) } ?: parcel.writeInt(0)
        parcel.writeString(description)
        addressComponents?.let { list ->
            parcel.writeInt(1)
            parcel.writeInt(list.size)
            list.forEach { it.writeToParcel(parcel, 0) }
        } ?: parcel.writeInt(0)
        parcel.writeStringList(types)
        photos?.let { array ->
            parcel.writeInt(1)
            parcel.writeInt(array.size)
            array.forEach { it.writeToParcel(parcel, 0) }
        } ?: parcel.writeInt(0)
        parcel.writeInt(if (isDroppedPin) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<Place> {
        override fun createFromParcel(parcel: Parcel): Place {
            return Place(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) Location.CREATOR.createFromParcel(parcel) else null,
                parcel.readString(),
                if (parcel.readInt() != 0) List(parcel.readInt()) { AddressComponent.CREATOR.createFromParcel(parcel) } else null,
                parcel.createStringArrayList(),
                if (parcel.readInt() != 0) Array(parcel.readInt()) { PhotoDetail.CREATOR.createFromParcel(parcel) } else null,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<Place?> {
            return arrayOfNulls(size)
        }
    }
}
