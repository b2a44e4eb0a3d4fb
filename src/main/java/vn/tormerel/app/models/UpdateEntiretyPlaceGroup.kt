/*
 * Bundles a place group with its places; in the generated equals, the locationInfos Array compares
 * by reference.
 */
package vn.tormerel.app.models

data class UpdateEntiretyPlaceGroup (
    val id : String,
    val name : String,
    val description : String,
    val places : List<PlaceInfos>,
    val locationInfos : Array<LocationInfos>?
) {
}
