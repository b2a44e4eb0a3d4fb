/*
 * A Gson-mapped address record that can also be parcelled. Its location is a nested Parcelable,
 * delegated to Location's own write and CREATOR. Because a presence flag sits in front of it, both
 * sides must keep the same sequence: name, flag, optional location, then the four remaining
 * strings.
 */
package vn.tormerel.app.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class AddressDetail(
    @SerializedName("name")
    var name: String?, @SerializedName("location")
    var location: Location?, @SerializedName("address")
    var address: String?, @SerializedName("countryName")
    var countryName: String?, @SerializedName("countryCode")
    var countryCode: String?, @SerializedName("province")
    var province: String?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        // A leading 1/0 flag marks whether the location follows
        if (location != null) {
            parcel.writeInt(1)
            // The location writes its own fields straight into this parcel with flags 0.
            // Location.CREATOR must read back exactly what it wrote here, or every later string is
            // read from the wrong position.
            location?.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(address)
        parcel.writeString(countryName)
        parcel.writeString(countryCode)
        parcel.writeString(province)
    }

    class Creator : Parcelable.Creator<AddressDetail> {
        override fun createFromParcel(parcel: Parcel): AddressDetail {
            // Kotlin evaluates arguments left to right, so the flag is read after name and before
            // the location body. For example, a flag of 0 means no Location read, and the next
            // readString is the address.
            val addressDetail = AddressDetail(
                parcel.readString(),
                if (parcel.readInt() != 0) Location.CREATOR.createFromParcel(parcel) else null,
                parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString()
            )
            return addressDetail
        }

        override fun newArray(size: Int): Array<AddressDetail?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AddressDetail> = Creator()
    }
}
