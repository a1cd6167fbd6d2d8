package com.milato.eyespy.ui.screens

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState

import com.milato.eyespy.model.AppIntent

/**
 * Gathers what requestNotifications needs into one callable; stepIndex is a shared holder, so
 * invoke sees its current value.
 */
private class RequestNotificationsAction(
    private val context: Context,
    private val onIntent: (AppIntent) -> Unit,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val stepIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() = requestNotifications(
        context = context,
        onIntent = onIntent,
        notificationPermissionLauncher = notificationPermissionLauncher,
        stepIndex = stepIndex,
    )
}
