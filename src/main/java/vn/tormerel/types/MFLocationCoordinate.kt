package vn.tormerel.types

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A point on the earth in degrees. Equality is by value (data class).
 */
@Parcelize
data class MFLocationCoordinate(val latitude: Double, val longitude: Double) : Parcelable {

    /** Great-circle (haversine) distance to [other] in metres. */
    fun distance(other: MFLocationCoordinate): Double {
        val dLat = Math.toRadians(other.latitude - latitude)
        val dLng = Math.toRadians(other.longitude - longitude)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(latitude)) * cos(Math.toRadians(other.latitude)) * sin(dLng / 2) * sin(dLng / 2)
        return EARTH_RADIUS * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    companion object {
        const val EARTH_RADIUS = 6371008.8
    }
}
