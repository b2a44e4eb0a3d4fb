/*
 * Holds a geocoding result, parcels it, and converts it to a Place. The result has a name, a
 * coordinate, an address text and its address parts. It uses the same presence-flag and count
 * scheme as the other models. The read order must match the write order: name, location flag and
 * body, address, then components flag, count and bodies.
 */
package vn.tormerel.app.models

import android.os.Parcel
import android.os.Parcelable

data class GeoCodeInfo(
    var name: String?,
    var location: Location?,
    var address: String?,
    val addressComponents: List<AddressComponent>?
) : Parcelable{
    companion object CREATOR : Parcelable.Creator<GeoCodeInfo> {
        override fun createFromParcel(parcel: Parcel): GeoCodeInfo {
            val name = parcel.readString()
            val location = if (parcel.readInt() != 0) Location.CREATOR.createFromParcel(parcel) else null
            val address = parcel.readString()
            // A null component list arrives as a single 0. Otherwise the reader gets 1, the size
            // and then each component, so an empty list comes back empty, not null.
            var addressComponents: ArrayList<AddressComponent>? = null
            if (parcel.readInt() != 0) {
                var count = parcel.readInt()
                addressComponents = ArrayList<AddressComponent>(count)
                while (count != 0) {
                    addressComponents.add(AddressComponent.CREATOR.createFromParcel(parcel))
                    count--
                }
            }
            return GeoCodeInfo(name, location, address, addressComponents)
        }

        override fun newArray(size: Int): Array<GeoCodeInfo?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        if (location != null){
            parcel.writeInt(1)
            // location is a var, so the null check does not smart cast it and !! is used.
            location!!.writeToParcel(parcel, 0)
        }
        else{
            parcel.writeInt(0)
        }
        parcel.writeString(address)
        if(addressComponents != null){
            parcel.writeInt(1)
            parcel.writeInt(addressComponents.size)
            for (component in addressComponents){
                component.writeToParcel(parcel, 0)
            }
        }
        else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }
}

/**
 * Copies name, address, location and address components into the third, fourth, fifth and seventh
 * arguments of Place, and passes null for the other five.
 */
fun GeoCodeInfo.toPlace(): Place {
    return Place(
        null,
        null,
        this.name,
        this.address,
        this.location,
        null,
        this.addressComponents,
        null,
        null
    )
}
