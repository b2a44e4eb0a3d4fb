package vn.tormerel.app.models

import vn.tormerel.types.MFLocationCoordinate

/**
 * Argument order matters: lat goes to latitude and lng to longitude.
 */
fun Location.toLocationCoordinate(): MFLocationCoordinate {
    return MFLocationCoordinate(this.lat, this.lng)
}

fun MFLocationCoordinate.toLocation(): Location {
    return Location(this.latitude, this.longitude)
}
