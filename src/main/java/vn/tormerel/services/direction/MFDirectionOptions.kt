/*
 * Holds one route request and builds it step by step. Each Builder setter stores one value and
 * returns the same Builder, so calls chain. build() then turns the stored values into the
 * immutable options that MFDirectionService.calculate reads.
 */
package vn.tormerel.services.direction

import vn.tormerel.services.MFTravelMode
import vn.tormerel.types.MFLocationCoordinate

/**
 * A route request. Origin and destination are required; the mode defaults to car. Without a
 * language or weighting the server uses its own (Vietnamese, fastest first).
 */
class MFDirectionOptions private constructor(
    val origin: MFLocationCoordinate,
    val destination: MFLocationCoordinate,
    val mode: MFTravelMode,
    val language: String?,
    val weighting: MFRoute.Weighting?
) {
    class Builder {
        private var origin: MFLocationCoordinate? = null
        private var destination: MFLocationCoordinate? = null
        /**
         * Car is the mode whenever mode() is never called, so build() always has a mode to send.
         */
        private var mode = MFTravelMode.CAR
        private var language: String? = null
        private var weighting: MFRoute.Weighting? = null

        fun origin(origin: MFLocationCoordinate) = apply { this.origin = origin }
        fun destination(destination: MFLocationCoordinate) = apply { this.destination = destination }
        fun mode(mode: MFTravelMode) = apply { this.mode = mode }
        fun language(language: String) = apply { this.language = language }
        fun weighting(weighting: MFRoute.Weighting) = apply { this.weighting = weighting }

        /**
         * build() throws IllegalArgumentException with the given message when origin or
         * destination was never set. Language and weighting may stay null; ServiceCall.url then
         * leaves them out of the request.
         */
        fun build() = MFDirectionOptions(
            requireNotNull(origin) { "origin is required" },
            requireNotNull(destination) { "destination is required" },
            mode,
            language,
            weighting
        )
    }
}
