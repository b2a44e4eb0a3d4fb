/*
 * Holds a map object's id, optional name and optional Camera, read from JSON keys of the same
 * names by Gson, and makes it Parcelable. The parcel holds id, name, then a presence int followed
 * by the Camera's own data.
 */
package vn.tormerel.app.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class MapObject(
    @SerializedName("id")
    var id: String,
    @SerializedName("name")
    var name: String?,
    @SerializedName("camera")
    var camera: Camera?
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        if (camera != null) {
            parcel.writeInt(1)
            // camera is a var property, so the !! is needed after the null check for the
            // writeToParcel call.
            camera!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MapObject> {
        override fun createFromParcel(parcel: Parcel): MapObject {
            return MapObject(
                parcel.readString()!!,
                parcel.readString(),
                if (parcel.readInt() != 0) Camera.CREATOR.createFromParcel(parcel) else null)
        }

        override fun newArray(size: Int): Array<MapObject?> {
            return arrayOfNulls(size)
        }
    }
}
