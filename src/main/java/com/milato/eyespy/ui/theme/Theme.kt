/*
 * Builds the single Material theme the UI is wrapped in: a light colour scheme filled from the
 * palette and a typography set with one font family. Screens read styles through
 * MaterialTheme.typography, so they get the font without naming it.
 */
package com.milato.eyespy.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.milato.eyespy.R

private val Nunito = FontFamily(Font(R.font.nunito))

/**
 * run exposes the default styles; each of the fifteen is copied with only its font family changed,
 * so default sizes, weights and spacing stay the same.
 */
private val EyeSpyTypography = Typography().run {
    copy(
        displayLarge = displayLarge.copy(fontFamily = Nunito),
        displayMedium = displayMedium.copy(fontFamily = Nunito),
        displaySmall = displaySmall.copy(fontFamily = Nunito),
        headlineLarge = headlineLarge.copy(fontFamily = Nunito),
        headlineMedium = headlineMedium.copy(fontFamily = Nunito),
        headlineSmall = headlineSmall.copy(fontFamily = Nunito),
        titleLarge = titleLarge.copy(fontFamily = Nunito),
        titleMedium = titleMedium.copy(fontFamily = Nunito),
        titleSmall = titleSmall.copy(fontFamily = Nunito),
        bodyLarge = bodyLarge.copy(fontFamily = Nunito),
        bodyMedium = bodyMedium.copy(fontFamily = Nunito),
        bodySmall = bodySmall.copy(fontFamily = Nunito),
        labelLarge = labelLarge.copy(fontFamily = Nunito),
        labelMedium = labelMedium.copy(fontFamily = Nunito),
        labelSmall = labelSmall.copy(fontFamily = Nunito),
    )
}

@Composable
fun EyeSpyTheme(content: @Composable () -> Unit) {
    // Only five colour roles are set and every other role keeps its lightColorScheme default; the
    // theme does not switch with the system dark setting.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = CtaViolet,
            secondary = GradientDeepPurple,
            error = DangerRose,
            onSurface = InkPrimary,
            onSurfaceVariant = InkMuted,
        ),
        typography = EyeSpyTypography,
        content = content,
    )
}
