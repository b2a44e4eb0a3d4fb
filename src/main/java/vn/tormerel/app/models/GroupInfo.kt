/*
 * Parcels a group id and its description as two strings, written and read in that order.
 */
package vn.tormerel.app.models

import android.os.Parcel
import android.os.Parcelable

data class GroupInfo(
    val groupId: String?,
    var description: String?
) : Parcelable{
    companion object CREATOR : Parcelable.Creator<GroupInfo> {
        override fun createFromParcel(parcel: Parcel): GroupInfo {
            // Kotlin evaluates arguments left to right, so the first string read becomes groupId,
            // matching the write order.
            return GroupInfo(parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<GroupInfo?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(groupId)
        parcel.writeString(description)
    }

    override fun describeContents(): Int {
        return 0
    }
}
