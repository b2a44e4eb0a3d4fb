@file:JvmName("GeoCodeInfoKt")

package vn.tormerel.app.models

/**
 * Only name, address, location and addressComponents carry over, and every other Place argument is
 * null.
 */
fun GeoCodeInfo.toPlace(): Place {
    return Place(
        null,
        null,
        this.name,
        this.address,
        this.location,
        null,
        this.addressComponents,
        null,
        null
    )
}
