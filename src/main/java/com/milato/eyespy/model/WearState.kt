/*
 * Four wear states, each giving a status title and a lowercase hero title through exhaustive when
 * expressions.
 */
package com.milato.eyespy.model

enum class WearState {
    Out,
    Safe,
    Warning,
    Overdue,
    /**
     * This semicolon ends the constant list so the properties below can be declared.
     */
    ;

    val statusTitle: String
        get() = when (this) {
            Out -> "Lenses Out"
            Safe -> "All Good"
            Warning -> "Heads Up"
            Overdue -> "Take Them Out"
        }

    val heroTitle: String
        get() = when (this) {
            Out -> "lenses out"
            Safe -> "lenses in"
            Warning -> "due soon"
            Overdue -> "overdue"
        }
}
