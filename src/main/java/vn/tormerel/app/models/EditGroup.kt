/*
 * An immutable group record with id, name and description, parcelled as three strings in that
 * fixed order.
 */
package vn.tormerel.app.models

import android.os.Parcel
import android.os.Parcelable

data class EditGroup(val id: String?, val name: String?, val description: String?) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(description)
    }

    class Creator : Parcelable.Creator<EditGroup> {
        override fun createFromParcel(parcel: Parcel): EditGroup {
            // Reads id, name, description in the order writeToParcel wrote them. Reordering either
            // side would swap field values.
            return EditGroup(parcel.readString(), parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<EditGroup?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EditGroup> = Creator()
    }
}
