package vn.tormerel.services.direction

/**
 * What a route step asks of the traveller at its start; FINISH is the arrival step.
 */
enum class MFManeuver(val rawValue: String) {
    STRAIGHT("straight"),
    TURN_LEFT("turn-left"),
    TURN_RIGHT("turn-right"),
    KEEP_LEFT("keep-left"),
    KEEP_RIGHT("keep-right"),
    TURN_SHARP_LEFT("turn-sharp-left"),
    TURN_SHARP_RIGHT("turn-sharp-right"),
    TURN_SLIGHT_LEFT("turn-slight-left"),
    TURN_SLIGHT_RIGHT("turn-slight-right"),
    ROUND_ABOUT_LEFT("roundabout-left"),
    ROUND_ABOUT_RIGHT("roundabout-right"),
    FINISH("finish");

    companion object {
        /** Any other text, or null, gives null. */
        fun fromValue(maneuver: String?): MFManeuver? = entries.firstOrNull { it.rawValue == maneuver }
    }
}
