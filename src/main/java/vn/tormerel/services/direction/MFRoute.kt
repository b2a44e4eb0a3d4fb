package vn.tormerel.services.direction

import vn.tormerel.types.MFLocationCoordinate

/**
 * One route between the requested points: its legs of steps, the ends snapped onto it, and its
 * whole distance (metres) and duration (seconds).
 */
class MFRoute internal constructor(
    val legs: List<Leg>,
    val snappedCoordinates: Array<MFLocationCoordinate>?,
    val distance: Quantity?,
    val duration: Quantity?
) {
    class Leg internal constructor(val steps: List<Step>, val endCoordinate: MFLocationCoordinate?)

    /** A stretch with one maneuver at its start; its coordinates run up to the next step. */
    class Step internal constructor(
        val coordinates: List<MFLocationCoordinate>,
        val maneuver: MFManeuver?,
        val instruction: String?,
        val distance: Quantity?,
        val duration: Quantity?
    )

    /** A figure and the text shown for it, in the requested language. */
    class Quantity internal constructor(val value: Double?, val text: String?)

    /** What a route favours; rawValue is the form sent in requests and share links. */
    enum class Weighting(val rawValue: Int) {
        SHORTEST(0),
        FASTEST(1),
        BALANCE(2)
    }
}
