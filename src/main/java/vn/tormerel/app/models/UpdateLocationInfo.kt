/*
 * Pairs nullable group and location ids with name, description and address values.
 */
package vn.tormerel.app.models

data class UpdateLocationInfo (
    val groupId : String?,
    val locationId : String?,
    val description : String?,
    val name : String?,
    val address : String?
) {
}
