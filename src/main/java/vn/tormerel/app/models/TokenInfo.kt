/*
 * Holds seven nullable token strings, including access and refresh tokens and their expiry values,
 * and passes them through an Android Parcel.
 */
package vn.tormerel.app.models

import android.os.Parcel
import android.os.Parcelable

data class TokenInfo(
    var access_token: String?,
    var expires_in: String?,
    var refresh_expires_in: String?,
    var refresh_token: String?,
    var token_type: String?,
    var session_state: String?,
    var scope: String?
) : Parcelable {

    /**
     * Reads the seven strings in the exact order writeToParcel writes them. Because Parcel reads
     * are positional, swapping two writes would silently swap those fields on the receiving side.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(access_token)
        parcel.writeString(expires_in)
        parcel.writeString(refresh_expires_in)
        parcel.writeString(refresh_token)
        parcel.writeString(token_type)
        parcel.writeString(session_state)
        parcel.writeString(scope)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<TokenInfo> {
        override fun createFromParcel(parcel: Parcel): TokenInfo = TokenInfo(parcel)
        override fun newArray(size: Int): Array<TokenInfo?> = arrayOfNulls(size)
    }
}
