/*
 * Holds a smart-code result and carries it through an Android Parcel. The result has min, max,
 * location and center locations, a compound code, a smart code and address components.
 * writeToParcel and the Parcel constructor must agree field by field, and each nullable object is
 * guarded by a flag int. Two extension functions map the result to a Place or a
 * LocationInfoDetail.
 */
package vn.tormerel.app.models

import android.os.Parcel
import android.os.Parcelable

data class SmartCodeInfo(
    var min: Location?,
    var max: Location?,
    var location: Location?,
    var compoundCode: String?,
    var addresscompnent: Array<AddressComponent>?,
    var smartCode: String?,
    var center: Location?) : Parcelable {
    // Each nullable field is preceded by a presence flag (non-zero when present)
    constructor(parcel: Parcel) : this(
            parcel.readInt().let { if (it != 0) Location.createFromParcel(parcel) else null },
            parcel.readInt().let { if (it != 0) Location.createFromParcel(parcel) else null },
            parcel.readInt().let { if (it != 0) Location.createFromParcel(parcel) else null },
            parcel.readString(),
            parcel.readInt().let { if (it != 0) Array(parcel.readInt()) { AddressComponent.CREATOR.createFromParcel(parcel) }
            else null },
            parcel.readString(),
            parcel.readInt().let { if (it != 0) Location.createFromParcel(parcel) else null }
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writing 1 before a present location and 0 for null is what lets the constructor decide
        // whether to read a Location body.
        min?.let { parcel.writeInt(1); it.writeToParcel(parcel, 0) } ?: parcel.writeInt(0)
        max?.let { parcel.writeInt(1); it.writeToParcel(parcel, 0) } ?: parcel.writeInt(0)
        location?.let { parcel.writeInt(1); it.writeToParcel(parcel, 0) } ?: parcel.writeInt(0)
        // Strings carry no flag because writeString and readString handle null themselves.
        parcel.writeString(compoundCode)
        addresscompnent?.let { parcel.writeInt(1); parcel.writeInt(it.size); it.forEach { it.writeToParcel(parcel, 0) } } ?: parcel.writeInt(0)
        parcel.writeString(smartCode)
        center?.let { parcel.writeInt(1); it.writeToParcel(parcel, 0) } ?: parcel.writeInt(0)
    }

    companion object CREATOR : Parcelable.Creator<SmartCodeInfo> {
        override fun createFromParcel(parcel: Parcel): SmartCodeInfo {
            return SmartCodeInfo(parcel)
        }

        override fun newArray(size: Int): Array<SmartCodeInfo?> {
            return arrayOfNulls(size)
        }
    }
}

/**
 * Fills only address, location and addressComponents. Address comes from compoundCode, and the
 * component array becomes a list or stays null. smartCode, min, max and center are dropped.
 */
fun SmartCodeInfo.toPlace(): Place {
    return Place(
            id = null,
            name = null,
            address = compoundCode,
            objectId = null,
            location = location,
            description = null,
            addressComponents = this.addresscompnent?.toList(),
            types = null,
            photos = null
    )
}

/**
 * address reuses compoundCode; id, name and description stay null.
 */
fun SmartCodeInfo.toLocationInfoDetail(): Map4DBasePlace.LocationInfoDetail {
    return Map4DBasePlace.LocationInfoDetail(
            id = null,
            address = compoundCode,
            location = location,
            name = null,
            description = null,
            addressComponents = addresscompnent?.toList())
}
