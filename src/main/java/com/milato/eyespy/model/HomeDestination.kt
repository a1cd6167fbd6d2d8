/*
 * Names the three home sections, each carrying the tab label shown, so Dashboard appears as
 * "Today".
 */
package com.milato.eyespy.model

enum class HomeDestination(
    val label: String,
) {
    Dashboard("Today"),
    History("History"),
    Settings("Settings"),
}
