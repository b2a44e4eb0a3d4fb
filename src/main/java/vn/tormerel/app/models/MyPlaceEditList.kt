package vn.tormerel.app.models

/**
 * One page of the signed-in user's place-edit requests: data holds the page, total counts them
 * all.
 */
data class MyPlaceEditList(
    val data: List<Map4DBasePlace.PlaceEditModel>?,
    val total: Int?
)
