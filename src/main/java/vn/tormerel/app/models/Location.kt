/*
 * Holds a latitude and longitude pair that Gson fills from the JSON keys lat and lng. It parcels
 * the pair as two doubles and converts it to and from MFLocationCoordinate.
 */
package vn.tormerel.app.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import vn.tormerel.types.MFLocationCoordinate

data class Location(
    @SerializedName("lat")
    var lat: Double,
    @SerializedName("lng")
    var lng: Double
) : Parcelable{
    companion object CREATOR : Parcelable.Creator<Location> {
        override fun createFromParcel(parcel: Parcel): Location {
            // Arguments are evaluated left to right, so the first double read becomes lat, just as
            // lat is written first.
            return Location(parcel.readDouble(), parcel.readDouble())
        }

        override fun newArray(size: Int): Array<Location?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(lat)
        parcel.writeDouble(lng)
    }

    override fun describeContents(): Int {
        return 0
    }
}

fun Location.toLocationCoordinate(): MFLocationCoordinate {
    return MFLocationCoordinate(this.lat, this.lng)
}

fun MFLocationCoordinate.toLocation(): Location {
    return Location(this.latitude, this.longitude)
}
