/*
 * Lists the kinds of place request, each with its own type string. The enum is parcelled by
 * writing the constant's name, not its type string, and read back with valueOf. A null name throws
 * a NullPointerException, and an unknown name throws an IllegalArgumentException.
 */
package vn.tormerel.app.activity

import android.os.Parcel
import android.os.Parcelable

enum class RequestTypeForPlace(val type: String) :
    Parcelable {
    CREATE("Create"),
    EDIT("Update"),
    DELETE("DeleteVimap"),
    UPDATE_REQUEST("UpdateRequest");

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
    }

    companion object CREATOR : Parcelable.Creator<RequestTypeForPlace> {
        override fun createFromParcel(parcel: Parcel): RequestTypeForPlace {
            return valueOf(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<RequestTypeForPlace?> {
            return arrayOfNulls(size)
        }
    }
}
