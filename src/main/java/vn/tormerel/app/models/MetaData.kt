package vn.tormerel.app.models

import android.os.Parcel
import android.os.Parcelable

/**
 * Extra content of a place: type is a MetaDataType.type (a VR360 view, an article), content its
 * link or HTML.
 */
data class MetaData(
    val type: String?,
    val name: String?,
    val content: String?
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(name)
        parcel.writeString(content)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<MetaData> {
        override fun createFromParcel(parcel: Parcel): MetaData {
            return MetaData(parcel.readString(), parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<MetaData?> {
            return arrayOfNulls(size)
        }
    }
}
