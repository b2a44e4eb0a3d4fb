package vn.tormerel.services.place

/** Places whose name or address holds every word of [text]. */
class MFTextSearchOptions(val text: String)
