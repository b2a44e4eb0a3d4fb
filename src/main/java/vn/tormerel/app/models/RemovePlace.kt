/*
 * Pairs a group id with a place id; both may be null.
 */
package vn.tormerel.app.models

data class RemovePlace (
    val groupId: String?,
    val placeId: String?
)
