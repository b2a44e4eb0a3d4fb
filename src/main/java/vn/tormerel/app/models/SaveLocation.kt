/*
 * Pairs a location, its id, name and address with group infos.
 */
package vn.tormerel.app.models

data class SaveLocation(
    val groupInfos: Array<GroupInfo>,
    val location: Location,
    val locationId: String?,
    val name: String?,
    val address: String?
)
