/*
 * Mutable, all-nullable user record; @Parcelize generates its Parcelable code from the constructor
 * properties.
 */
package vn.tormerel.app.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class UserInfo(
    var id: String?,
    var role: Role?,
    var email: String?,
    var name: String?,
    var username: String?,
    var avatar: String?,
    var userId: String?
) :
    Parcelable
