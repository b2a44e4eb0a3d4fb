package vn.tormerel.app.models

/**
 * The body of a create-group request.
 */
data class NewGroup(
    val name: String,
    val description: String
)
