/*
 * A parcelable address part holding two strings, a string array and a name. writeToParcel and
 * Creator must handle the four fields in the same order. The companion CREATOR field gives
 * Android's Parcelable machinery the static entry point it needs to rebuild an instance.
 */
package vn.tormerel.app.models

import android.os.Parcel
import android.os.Parcelable

data class AddressComponent(var code: String?, var type: String?, var types: Array<String?>?, var name: String?) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.code)
        parcel.writeString(this.type)
        parcel.writeStringArray(this.types)
        parcel.writeString(this.name)
    }

    class Creator : Parcelable.Creator<AddressComponent> {
        override fun createFromParcel(parcel: Parcel): AddressComponent {
            // Reads the fields in the same order writeToParcel wrote them. createStringArray reads
            // back the array that writeStringArray stored, so a null types array comes back as
            // null.
            return AddressComponent(parcel.readString(), parcel.readString(), parcel.createStringArray(), parcel.readString())
        }

        override fun newArray(size: Int): Array<AddressComponent?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AddressComponent> = Creator()
    }
}
