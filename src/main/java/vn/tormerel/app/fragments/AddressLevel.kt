package vn.tormerel.app.fragments

import android.os.Parcel
import android.os.Parcelable

/**
 * The three administrative levels of an address, from the largest. Parceled by constant name.
 */
enum class AddressLevel : Parcelable {
    PROVINCE,
    DISTRICT,
    SUBDISTRICT;

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AddressLevel> = object : Parcelable.Creator<AddressLevel> {
            override fun createFromParcel(source: Parcel): AddressLevel = valueOf(source.readString()!!)
            override fun newArray(size: Int): Array<AddressLevel?> = arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(name)
}
