/*
 * Pairs a location id with several group ids; toString prints the array's elements rather than its
 * identity.
 */
package vn.tormerel.app.models

import java.util.Arrays

data class RemoveLocation(
    val groupIds: Array<String>?,
    val locationId: String?
) {
    override fun toString(): String {
        return "RemoveLocation(groupIds=${Arrays.toString(groupIds)}, locationId=$locationId)"
    }
}
