/*
 * Picks the top-level screen from one AppUiState snapshot and routes every user action through a
 * single onIntent callback. The launch check runs first, then onboarding, and only after both does
 * HomeShell show the selected home tab inside the wallpaper backdrop.
 */
package com.milato.eyespy.ui

import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.milato.eyespy.model.AppIntent
import com.milato.eyespy.model.AppUiState
import com.milato.eyespy.model.HomeDestination
import com.milato.eyespy.ui.components.EyeSpyBackdrop
import com.milato.eyespy.ui.screens.DashboardScreen
import com.milato.eyespy.ui.screens.HistoryScreen
import com.milato.eyespy.ui.screens.LaunchScreen
import com.milato.eyespy.ui.screens.OnboardingScreen
import com.milato.eyespy.ui.screens.SettingsScreen

@Composable
fun EyeSpyApp(
    uiState: AppUiState,
    onIntent: (AppIntent) -> Unit,
) {
    // Branch order matters: while isLaunching is true the launch screen shows even if onboarding
    // is unfinished.
    when {
        uiState.isLaunching -> {
            LaunchScreen(
                option = uiState.wallpaperOption,
                reduceMotion = !uiState.animatedWallpaperEnabled,
            )
        }

        !uiState.hasCompletedOnboarding -> {
            OnboardingScreen(
                state = uiState,
                onIntent = onIntent,
            )
        }

        else -> {
            HomeShell(
                uiState = uiState,
                onIntent = onIntent,
            )
        }
    }
}

@Composable
private fun HomeShell(
    uiState: AppUiState,
    onIntent: (AppIntent) -> Unit,
) {
    EyeSpyBackdrop(
        option = uiState.wallpaperOption,
        motionEnabled = uiState.animatedWallpaperEnabled,
    ) {
        // Padding is applied inside the backdrop, so the wallpaper still draws under the system
        // bars while screen content stays clear of them.
        val modifier = Modifier
            .statusBarsPadding()
            .navigationBarsPadding()

        // The when has no else branch, so any new HomeDestination value needs its own branch here.
        when (uiState.selectedHome) {
            HomeDestination.Dashboard -> DashboardScreen(uiState, onIntent, modifier = modifier)
            HomeDestination.History -> HistoryScreen(uiState, onIntent, modifier = modifier)
            HomeDestination.Settings -> SettingsScreen(uiState, onIntent, modifier = modifier)
        }
    }
}
