package com.milato.eyespy.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.milato.eyespy.model.AppUiState

@Composable
private fun RowScope.SessionHeroCardIcon(state: AppUiState) {
    // A non-null session start time shows the night icon; null shows the sun.
    val icon = if (state.sessionStartedAtMillis != null) Icons.Filled.NightsStay else Icons.Filled.WbSunny
    // Decorative only; a null description keeps screen readers from announcing it.
    Icon(
        imageVector = icon,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = Color.White,
    )
    // Keeps a 7dp gap between the icon and the row content that follows.
    Spacer(Modifier.width(7.dp))
}
