package vn.tormerel.app.fragments

import vn.tormerel.app.AppData
import vn.tormerel.app.models.LocationGroup

internal class UpdateAppDataBlock(
    private val locationGroups: Array<LocationGroup>
) {
    @Throws(Exception::class)
    suspend fun run() {
        // The array is passed to AppData unchanged, including when it is empty.
        AppData.updateMyListLocationData(locationGroups)
    }
}
