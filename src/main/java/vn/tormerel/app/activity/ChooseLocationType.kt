/*
 * A two-value enum made Parcelable by writing its constant name as a string and reading it back
 * with valueOf. A null string or a name that is not a constant makes createFromParcel throw.
 */
package vn.tormerel.app.activity

import android.os.Parcel
import android.os.Parcelable

enum class ChooseLocationType : Parcelable {
  CREATE,
  UPDATE;

  companion object CREATOR : Parcelable.Creator<ChooseLocationType> {
    override fun createFromParcel(parcel: Parcel): ChooseLocationType {
      return valueOf(parcel.readString()!!)
    }

    override fun newArray(size: Int): Array<ChooseLocationType?> {
      return arrayOfNulls(size)
    }
  }

  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(name)
  }
}
