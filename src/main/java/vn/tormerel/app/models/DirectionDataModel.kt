/*
 * Holds a list of locations, a mode string and an integer weighting.
 */
package vn.tormerel.app.models

data class DirectionDataModel(val locs: List<Location?>?, val mode: String?, val weighting: Int?)
