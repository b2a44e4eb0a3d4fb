package vn.tormerel.app.fragments

/**
 * Bundle keys for business hours and day of week, private here.
 */
private const val businessHoursKey = "businessHoursKey"
private const val dayOfWeekKey = "dayOfWeekKey"
