/*
 * Pairs a place id with an array of group infos.
 */
package vn.tormerel.app.models

data class SavePlace(
    val groupInfos: Array<GroupInfo>,
    val placeId: String
)
