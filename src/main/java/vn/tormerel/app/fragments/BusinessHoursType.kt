package vn.tormerel.app.fragments

/**
 * Which end of a day's business hours a time is for.
 */
enum class BusinessHoursType {
    OPEN, CLOSE
}
