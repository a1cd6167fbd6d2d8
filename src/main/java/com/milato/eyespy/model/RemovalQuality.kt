/*
 * Grades how promptly a removal happened: on time, late or overdue.
 */
package com.milato.eyespy.model

enum class RemovalQuality {
    OnTime,
    Late,
    Overdue,
}
