/*
 * Defines the fixed colour palette that the theme and the shared components read directly.
 */
package com.milato.eyespy.ui.theme

import androidx.compose.ui.graphics.Color

// Ink colours are dark enough to read on the light translucent cards.
val InkPrimary = Color(0xFF1E1A33)
val InkMuted = Color(0xFF57526B)
val GradientDeepPurple = Color(0xFF5A2D9C)
val DangerRose = Color(0xFFB3264F)
val CtaViolet = Color(0xFF6B3FD6)
