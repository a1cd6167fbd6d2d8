/*
 * Six wallpaper choices, each pairing an enum constant with the user-facing title shown for it.
 */
package com.milato.eyespy.model

enum class WallpaperOption(
    val title: String,
) {
    LensPlanet("Lens Planet"),
    CirclingMoon("Circling Moon"),
    FloatingPlanets("Floating Planets"),
    CutePlanets("Cute Planets"),
    FlyingUfo("Flying UFO"),
    LotsOfAction("Lots Of Action"),
}
