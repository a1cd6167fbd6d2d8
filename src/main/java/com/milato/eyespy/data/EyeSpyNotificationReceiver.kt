/*
 * Handles three notification actions: show a reminder, snooze, and mark lenses out; any other
 * action does nothing. Each runs on the IO dispatcher under goAsync, and finish is called in a
 * finally block. Showing a Morning reminder also reloads saved state and reschedules. Lenses out
 * closes the open wear session, adds it to history, persists, reschedules and clears the night
 * guard notifications.
 */
package com.milato.eyespy.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationManagerCompat

import com.milato.eyespy.model.AppUiState
import com.milato.eyespy.model.DailyWearSession

import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class EyeSpyNotificationReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent) {
		val pendingResult = goAsync()

		CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
			try {
				when (intent.action) {
					NotificationScheduler.ACTION_SHOW -> {
						// A missing extra or a name matching no ReminderKind ends the coroutine
						// without showing anything, and finish still runs.
						val kind = intent.getStringExtra(NotificationScheduler.EXTRA_KIND)
							?.let { saved -> runCatching { ReminderKind.valueOf(saved) }.getOrNull() }
							?: return@launch

						NotificationScheduler.show(context, kind)
						if (kind == ReminderKind.Morning) {
							val state = AppStateStore(context.applicationContext).restore(AppUiState())
							NotificationScheduler.reschedule(context, state)
						}
					}

					NotificationScheduler.ACTION_SNOOZE -> {
						val state = AppStateStore(context.applicationContext).restore(AppUiState())
						NotificationScheduler.scheduleSnooze(context, state)
					}

					NotificationScheduler.ACTION_LENSES_OUT -> {
						finishSession(context)
					}
				}
			} finally {
				pendingResult.finish()
			}
		}
	}

	private suspend fun finishSession(context: Context) {
		val store = AppStateStore(context.applicationContext)
		val current = store.restore(AppUiState())
		// With no session open there is nothing to finish, so stored state is left unchanged.
		val startedAt = current.sessionStartedAtMillis ?: return
		val now = System.currentTimeMillis()
		// An unparseable label falls back to 22:00; uppercasing lets lowercase markers such as
		// "pm" match the US AM/PM pattern.
		val takeOutTime = runCatching {
			LocalTime.parse(
				current.takeOutTimeLabel
				.uppercase(Locale.US),
				DateTimeFormatter.ofPattern("h:mm a", Locale.US),
			)
		}.getOrDefault(LocalTime.of(22, 0))

		val quality = WearStateEngine.removalQuality(startedAt, now, takeOutTime)
		val durationMillis = now - startedAt
		val totalHours = TimeUnit.MILLISECONDS.toHours(durationMillis)
		// Minutes are taken mod 60, so a 7,530,000 ms session (125 minutes) gives 2 hours and 5
		// minutes, shown as "2h 05m".
		val totalMinutes = TimeUnit.MILLISECONDS.toMinutes(durationMillis) % 60

		val completedSession = DailyWearSession(
			dateLabel = LocalDate.now().toString(),
			durationLabel = String.format(Locale.US, "%dh %02dm", totalHours, totalMinutes),
			quality = quality,
			completedAtMillis = now,
		)

		val updated = current.copy(
			sessionStartedAtMillis = null,
			history = (listOf(completedSession) + current.history).take(60),
		)

		store.persist(updated)
		NotificationScheduler.reschedule(context, updated)
		NotificationManagerCompat.from(context).cancel(ReminderKind.NightGuardOne.notificationId)
		NotificationManagerCompat.from(context).cancel(ReminderKind.NightGuardTwo.notificationId)
		NotificationManagerCompat.from(context).cancel(ReminderKind.NightGuardSnooze.notificationId)
	}
}
