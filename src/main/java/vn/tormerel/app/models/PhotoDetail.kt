package vn.tormerel.app.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A photo of a place: a full url, or the name of a file uploaded to the backend.
 */
data class PhotoDetail(
    val url: String?,
    val name: String?
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeString(name)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PhotoDetail> {
        override fun createFromParcel(parcel: Parcel): PhotoDetail {
            return PhotoDetail(parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<PhotoDetail?> {
            return arrayOfNulls(size)
        }
    }
}
