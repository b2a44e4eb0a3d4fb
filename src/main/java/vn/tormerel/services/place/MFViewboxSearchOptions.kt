package vn.tormerel.services.place

import vn.tormerel.types.MFLocationCoordinate

/** Places inside the box between its south-west and north-east corners. */
class MFViewboxSearchOptions(val southwest: MFLocationCoordinate, val northeast: MFLocationCoordinate)
