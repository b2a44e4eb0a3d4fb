package vn.tormerel.services.place

import vn.tormerel.types.MFLocationCoordinate

/** Places within [radius] metres of [location], nearest first. */
class MFNearBySearchOptions(val location: MFLocationCoordinate, val radius: Double)
