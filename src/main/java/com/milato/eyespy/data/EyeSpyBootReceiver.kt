/*
 * Restores saved app state after boot or a clock or time-zone change and passes it to
 * NotificationScheduler.reschedule so reminders are set again, with the restore running on the IO
 * dispatcher.
 */
package com.milato.eyespy.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.milato.eyespy.model.AppUiState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class EyeSpyBootReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent) {
		if (intent.action !in setOf(
				Intent.ACTION_BOOT_COMPLETED,
				Intent.ACTION_TIME_CHANGED,
				Intent.ACTION_TIMEZONE_CHANGED,
			)
		) {
			return
		}

		// goAsync keeps the broadcast open until finish runs in the finally block, even if restore
		// or reschedule throws.
		val pendingResult = goAsync()
		CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
			try {
				val state = AppStateStore(context.applicationContext).restore(AppUiState())
				NotificationScheduler.reschedule(context, state)
			} finally {
				pendingResult.finish()
			}
		}
	}
}
