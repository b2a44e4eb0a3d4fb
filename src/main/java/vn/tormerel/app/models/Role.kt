/*
 * Holds a role's id, code, name and permission strings and carries them through an Android Parcel,
 * one value after another.
 */
package vn.tormerel.app.models

import android.os.Parcel
import android.os.Parcelable

data class Role(
    var id: String?,
    var code: String?,
    var name: String?,
    var permissions: Array<String?>?) : Parcelable {

    /**
     * Reads the values in the same order that writeToParcel writes them. Parcel reads are
     * positional, so reordering either side would mix up the fields.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.createStringArray())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(code)
        parcel.writeString(name)
        parcel.writeStringArray(permissions)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Role> {
        override fun createFromParcel(parcel: Parcel): Role = Role(parcel)
        override fun newArray(size: Int): Array<Role?> = arrayOfNulls(size)
    }
}
