package com.milato.eyespy.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.milato.eyespy.model.AppIntent
import com.milato.eyespy.model.AppUiState
import com.milato.eyespy.model.LensType

@Composable
private fun FlowRowScope.RoutineLensTypePills(
    state: AppUiState,
    onIntent: (AppIntent) -> Unit,
) {
    // One pill per LensType, in enum order; remember keyed on onIntent and lensType keeps each
    // click lambda stable.
    LensType.entries.forEach { lensType ->
        ChoicePill(
            title = lensType.title,
            isSelected = state.lensType == lensType,
            onClick = remember(onIntent, lensType) { { onIntent(AppIntent.SelectLensType(lensType)) } },
        )
    }
}
