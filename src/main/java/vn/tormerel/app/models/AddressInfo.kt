/*
 * An immutable address record with no parceling; every field is nullable.
 */
package vn.tormerel.app.models

data class AddressInfo(
    val id: String?,
    val name: String?,
    val type: String?,
    val code: String?,
    val description: String?
)
