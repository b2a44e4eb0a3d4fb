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
            compoundCode = this.compoundCode,
            location = location,
            category = null,
            addressComponents = this.addresscompnent?.toList(),
            groupInfos = null,
            shortCode = null
    )
}

/**
 * address reuses compoundCode; id and shortCode stay null.
 */
fun SmartCodeInfo.toLocationInfoDetail(): Map4DBasePlace.LocationInfoDetail {
    return Map4DBasePlace.LocationInfoDetail(
            id = null,
            address = compoundCode,
            location = location,
            compoundCode = compoundCode,
            shortCode = null,
            addressComponents = addresscompnent?.toList())
}
