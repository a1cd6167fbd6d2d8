package com.milato.eyespy.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.milato.eyespy.ui.theme.inkMuted

@Composable
private fun RowScope.OnboardingClinicCodeLabel(showClinicCodeEntry: Boolean) {
    // The label follows the toggle: it offers to hide the entry while it is shown, and otherwise
    // invites entry.
    Text(
        text = if (showClinicCodeEntry) {
            "hide clinic code"
        } else {
            "have a clinic code? enter it"
        },
        color = inkMuted,
    )
}
