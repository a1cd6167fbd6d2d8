/*
 * Holds one wear session as display-ready labels, a removal quality and optional completion time.
 */
package com.milato.eyespy.model

data class DailyWearSession(
    val dateLabel: String,
    val durationLabel: String,
    val quality: RemovalQuality,
    val completedAtMillis: Long? = null,
)
