package vn.tormerel.app.models

/**
 * One page of a text search: data holds the page's places, total counts every match.
 */
data class PlaceSearchResponse(
    val data: List<Place>?,
    val total: Int?
)
