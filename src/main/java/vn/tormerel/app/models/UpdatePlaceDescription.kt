/*
 * Pairs nullable group and place ids with a description string.
 */
package vn.tormerel.app.models

data class UpdatePlaceDescription (
    val groupId : String?,
    val placeId : String?,
    val description : String?
) {
}
