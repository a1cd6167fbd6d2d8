/*
 * Defines the single pet character, Blinky, with its display name and personality label.
 */
package com.milato.eyespy.model

enum class PetType(
    val displayName: String,
    val personalityLabel: String,
) {
    Blinky(
        displayName = "Blinky",
        personalityLabel = "Lens Detective",
    ),
}
