package vn.tormerel.app.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A map object (a building or compound) that places can belong to.
 */
@Parcelize
data class ObjectModel(
    val id: String?,
    val name: String?
) : Parcelable
