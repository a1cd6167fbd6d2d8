package com.milato.eyespy.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import com.milato.eyespy.model.AppIntent

/**
 * Holds state holders, not their values, so each invoke reads the current name draft and step.
 */
private class AdvanceFromWelcomeAction(
    private val onIntent: (AppIntent) -> Unit,
    private val focusManager: FocusManager,
    private val nameDraft: MutableState<String>,
    private val stepIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() = advanceFromWelcome(
        onIntent = onIntent,
        focusManager = focusManager,
        nameDraft = nameDraft,
        stepIndex = stepIndex,
    )
}
