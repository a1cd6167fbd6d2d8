package com.milato.eyespy.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.milato.eyespy.model.AppIntent
import com.milato.eyespy.model.AppUiState
import com.milato.eyespy.model.LensType

@Composable
private fun FlowRowScope.SettingsLensTypePills(
    state: AppUiState,
    onIntent: (AppIntent) -> Unit,
) {
    // Same SelectLensType dispatch as routine pills; remember keyed on onIntent and lensType keeps
    // each click lambda stable.
    LensType.entries.forEach { lensType ->
        SettingsChoicePill(
            title = lensType.title,
            isSelected = state.lensType == lensType,
            onClick = remember(onIntent, lensType) { { onIntent(AppIntent.SelectLensType(lensType)) } },
        )
    }
}
