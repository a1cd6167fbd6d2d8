/*
 * Lens types, each with a display title and default replacement interval in days.
 */
package com.milato.eyespy.model

enum class LensType(
    val title: String,
    val defaultReplacementIntervalDays: Int?,
) {
    /**
     * Null because daily lenses have no replacement interval.
     */
    Daily("Daily", null),
    BiWeekly("Bi-Weekly", 14),
    Monthly("Monthly", 30),
    Custom("Custom", 21),
}
