/*
 * Carries a named location with address and description as a BasePlace through Android Parcels and
 * converts it into a Place. The parcel holds id and name, then a presence int and the Location's
 * own data, then address and description; createFromParcel reads them in that same order.
 */
package vn.tormerel.app.models

import android.os.Parcel
import android.os.Parcelable

data class LocationInfos(
        val id: String?,
        var name: String?,
        var location: Location?,
        var address: String?,
        var description: String?,
        ) : BasePlace(), android.os.Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        if (location != null) {
            parcel.writeInt(1)
            // location is a var property, so Kotlin cannot smart-cast it after the null check and
            // the !! is needed to call writeToParcel.
            location!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(address)
        parcel.writeString(description)
    }

    companion object CREATOR : android.os.Parcelable.Creator<LocationInfos> {
        override fun createFromParcel(parcel: Parcel): LocationInfos {
            return LocationInfos(
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) Location.createFromParcel(parcel) else null,
                parcel.readString(),
                parcel.readString())
        }

        override fun newArray(size: Int): Array<LocationInfos?> {
            return arrayOfNulls(size)
        }
    }

}

/**
 * Passes id, name, address, location and description to a new Place and null for its other four
 * arguments.
 */
fun LocationInfos.toPlace(): Place {
    return Place(
            this.id,
            null,
            this.name,
            this.address,
            this.location,
            this.description,
            null,
            null,
            null
    )
}
