package vn.tormerel.app.models

/**
 * compoundCode also fills address. The remaining identity fields stay null because SmartCodeInfo
 * has no values for them.
 */
fun SmartCodeInfo.toPlace(): Place {
    return Place(
            id = null,
            name = null,
            address = compoundCode,
            objectId = null,
            location = location,
            description = null,
            addressComponents = this.addresscompnent?.toList(),
            types = null,
            photos = null
    )
}

/**
 * address reuses compoundCode; id, name and description stay null.
 */
fun SmartCodeInfo.toLocationInfoDetail(): Map4DBasePlace.LocationInfoDetail {
    return Map4DBasePlace.LocationInfoDetail(
            id = null,
            address = compoundCode,
            location = location,
            name = null,
            description = null,
            addressComponents = addresscompnent?.toList())
}
