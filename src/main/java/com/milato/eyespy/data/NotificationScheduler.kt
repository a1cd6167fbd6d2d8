/*
 * Schedules and posts the lens-wear, replacement and eye-exam reminders through AlarmManager and
 * the notification system. reschedule rebuilds every pending alarm from an AppUiState: it cancels
 * them all first, then sets one alarm per enabled ReminderKind whose time is still ahead. Each
 * alarm is a broadcast to EyeSpyNotificationReceiver that carries the kind's name in EXTRA_KIND,
 * and show turns a kind into a posted notification. The practice name is kept in the
 * "eyespy_notification_copy" preferences: reschedule writes or removes it, and copyFor reads it
 * later when the rebooking text is built. scheduleSnooze replaces only the night-guard alarms and
 * leaves the other kinds as they are.
 */
package com.milato.eyespy.data

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.milato.eyespy.MainActivity
import com.milato.eyespy.R
import com.milato.eyespy.model.AppUiState
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit

object NotificationScheduler {
    /**
     * Parses labels such as "10:00 PM". toLocalTimeOr uppercases its input first, so "10:00 pm"
     * parses as well.
     */
    private val timeFormatter = DateTimeFormatter.ofPattern("h:mm a", Locale.US)

    /**
     * Called before each schedule and each post. Creating a channel whose ID already exists
     * updates it rather than adding a second one.
     */
    fun createChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "EyeSpy reminders",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Lens take-out, replacement, and eye-exam reminders"
        }
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * Below Android 13 no runtime permission is needed, so this returns true; from 13 on,
     * POST_NOTIFICATIONS must be granted.
     */
    fun canNotify(context: Context): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    fun reschedule(context: Context, state: AppUiState) {
        createChannel(context)
        // The cancel runs before the early return, so when onboarding is unfinished or permission
        // is missing, no old alarms are left pending.
        cancelAll(context)
        if (!state.hasCompletedOnboarding || !canNotify(context)) return

        val now = System.currentTimeMillis()
        val zone = ZoneId.systemDefault()
        // A label that is blank or fails to parse falls back to 22:00 for take-out and 07:30 for
        // put-in.
        val takeOutTime = state.takeOutTimeLabel.toLocalTimeOr(LocalTime.of(22, 0))
        val putInTime = state.putInTimeLabel.toLocalTimeOr(LocalTime.of(7, 30))

        // Wear reminders exist only while a session is open. For example, a session started at
        // 08:00 with a 22:00 take-out gives an Evening alarm at 21:00 and an Overdue alarm at
        // 22:30.
        state.sessionStartedAtMillis?.let { sessionStartedAt ->
            val targetRemovalAt = WearStateEngine.targetRemovalMillis(sessionStartedAt, takeOutTime, zone)
            if (state.eveningReminderEnabled) {
                scheduleIfFuture(context, ReminderKind.Evening, targetRemovalAt - TimeUnit.HOURS.toMillis(1))
            }
            if (state.overdueReminderEnabled) {
                scheduleIfFuture(context, ReminderKind.Overdue, targetRemovalAt + TimeUnit.MINUTES.toMillis(30))
            }
            if (state.nightGuardEnabled) {
                // nightGuardTimes returns at most two times. The first becomes NightGuardOne and
                // the second NightGuardTwo, each in its own alarm slot.
                nightGuardTimes(targetRemovalAt, now, zone).forEachIndexed { index, atMillis ->
                    val kind = if (index == 0) ReminderKind.NightGuardOne else ReminderKind.NightGuardTwo
                    scheduleIfFuture(context, kind, atMillis)
                }
            }
        }

        if (state.morningCheckEnabled) {
            scheduleIfFuture(context, ReminderKind.Morning, nextOccurrence(now, putInTime, zone))
        }

        val replacementIntervalDays = state.replacementIntervalDays
        if (state.replacementReminderEnabled &&
            replacementIntervalDays != null &&
            state.lifecycleStartedAtMillis != null
        ) {
            // Adds whole 24-hour days, not calendar days, so a daylight-saving change inside the
            // interval moves the wall-clock time by an hour.
            val replacementAt = state.lifecycleStartedAtMillis +
                TimeUnit.DAYS.toMillis(replacementIntervalDays.toLong())
            scheduleIfFuture(context, ReminderKind.Replacement, replacementAt)
        }

        // The doctor's name is stored so that copyFor can use it when the rebooking alarm fires
        // later. With no linked doctor the key is removed and the text falls back to "your
        // practice".
        state.linkedDoctor?.let { doctor ->
            context.getSharedPreferences("eyespy_notification_copy", Context.MODE_PRIVATE)
                .edit()
                .putString("practice_name", doctor.doctorName)
                .apply()

            val lastExam = Instant.ofEpochMilli(state.lastExamAtMillis)
                .atZone(zone)
            // Eleven months after the last exam, at 09:00 local time. plusMonths clamps to the
            // month's last day, so an exam on the 31st lands on a 30th or earlier when that month
            // is shorter.
            val rebookingAt = lastExam
                .plusMonths(11)
                .withHour(9)
                .withMinute(0)
                .withSecond(0)
                .withNano(0)
                .toInstant()
                .toEpochMilli()
            scheduleIfFuture(context, ReminderKind.Rebooking, rebookingAt)
        } ?: run {
            context.getSharedPreferences("eyespy_notification_copy", Context.MODE_PRIVATE)
                .edit()
                .remove("practice_name")
                .apply()
        }
    }

    /**
     * The cancel matches each alarm because the rebuilt PendingIntent has the same request code,
     * action and component as the one that was scheduled. Extras play no part in the match.
     */
    fun cancelAll(context: Context) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        ReminderKind.entries.forEach { kind ->
            alarmManager.cancel(alarmIntent(context, kind))
        }
    }

    /**
     * Does nothing without an open session. For example, with a 22:00 target the cutoff is 02:00;
     * a snooze at 23:00 gives NightGuardSnooze at 23:20 and NightGuardTwo at 00:05. At 01:45 the
     * snooze would fall at 02:05, past the cutoff, so nothing is scheduled and the night-guard
     * alarms stay cancelled.
     */
    fun scheduleSnooze(context: Context, state: AppUiState, minutes: Int = 20) {
        val startedAt = state.sessionStartedAtMillis ?: return
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        listOf(
            ReminderKind.NightGuardOne,
            ReminderKind.NightGuardTwo,
            ReminderKind.NightGuardSnooze
        ).forEach { kind ->
            alarmManager.cancel(alarmIntent(context, kind))
        }

        val zone = ZoneId.systemDefault()
        val takeOutTime = state.takeOutTimeLabel.toLocalTimeOr(LocalTime.of(22, 0))
        val cutoff = nightGuardCutoffMillis(
            WearStateEngine.targetRemovalMillis(startedAt, takeOutTime, zone),
            zone
        )
        val snoozeAt = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(minutes.toLong())
        if (snoozeAt >= cutoff) return

        scheduleIfFuture(context, ReminderKind.NightGuardSnooze, snoozeAt)
        val followUp = snoozeAt + TimeUnit.MINUTES.toMillis(45)
        if (followUp < cutoff) {
            scheduleIfFuture(context, ReminderKind.NightGuardTwo, followUp)
        }
    }

    internal fun show(context: Context, kind: ReminderKind) {
        if (!canNotify(context)) return
        createChannel(context)

        // Rebooking alone adds the extra that opens the rebooking screen.
        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (kind == ReminderKind.Rebooking) {
                putExtra(MainActivity.EXTRA_OPEN_REBOOKING, true)
            }
        }
        // Using notificationId as the request code gives each kind its own PendingIntent. A shared
        // code would let FLAG_UPDATE_CURRENT overwrite one kind's extras with another's, because
        // intent matching ignores extras.
        val openPendingIntent = PendingIntent.getActivity(
            context,
            kind.notificationId,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val (title, body) = copyFor(kind, context)

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openPendingIntent)
            .apply {
                // Night-guard posts get three actions. Their request codes, 3101 to 3103, stay
                // clear of the alarm codes (1101–1108) and the content codes (2101–2108).
                val isNightGuard = kind == ReminderKind.NightGuardOne ||
                    kind == ReminderKind.NightGuardTwo ||
                    kind == ReminderKind.NightGuardSnooze
                if (isNightGuard) {
                    addAction(0, "Lenses Out", actionIntent(context, ACTION_LENSES_OUT, 3101))
                    addAction(0, "Snooze 20m", actionIntent(context, ACTION_SNOOZE, 3102))
                    addAction(0, "Going to sleep", sleepCheckIntent(context))
                }
            }
            .build()

        // Permission can be revoked between the canNotify check and this call, and notify then
        // throws SecurityException.
        try {
            NotificationManagerCompat.from(context).notify(kind.notificationId, notification)
        } catch (_: SecurityException) {
            // Posting was refused; the notification is dropped.
        }
    }

    /**
     * Times at or before now are skipped, so a time computed in the past never fires at once.
     * setAndAllowWhileIdle still fires in Doze, but it is inexact and may be delivered late.
     */
    private fun scheduleIfFuture(context: Context, kind: ReminderKind, atMillis: Long) {
        if (atMillis <= System.currentTimeMillis()) return
        context.getSystemService(AlarmManager::class.java).setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            atMillis,
            alarmIntent(context, kind)
        )
    }

    /**
     * The same request code and intent are used for every schedule and cancel of a kind.
     * Scheduling that kind again replaces its earlier alarm instead of adding a second one.
     */
    private fun alarmIntent(context: Context, kind: ReminderKind): PendingIntent {
        val intent = Intent(context, EyeSpyNotificationReceiver::class.java).apply {
            action = ACTION_SHOW
            putExtra(EXTRA_KIND, kind.name)
        }
        return PendingIntent.getBroadcast(
            context,
            kind.requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun actionIntent(context: Context, action: String, requestCode: Int): PendingIntent {
        val intent = Intent(context, EyeSpyNotificationReceiver::class.java).setAction(action)
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun sleepCheckIntent(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(MainActivity.EXTRA_NIGHT_GUARD_SLEEP_CHECK, true)
        }
        return PendingIntent.getActivity(
            context,
            3103,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * A time equal to now counts as passed. At 08:00 a 07:30 time gives tomorrow at 07:30; at
     * 07:00 it gives today at 07:30.
     */
    private fun nextOccurrence(nowMillis: Long, time: LocalTime, zone: ZoneId): Long {
        val now = Instant.ofEpochMilli(nowMillis).atZone(zone)
        val next = now.toLocalDate().atTime(time).atZone(zone)
        return if (next.isAfter(now)) {
            next.toInstant().toEpochMilli()
        } else {
            next.plusDays(1).toInstant().toEpochMilli()
        }
    }

    /**
     * The candidates are target plus 10, 25 and 45 minutes, kept only if they fall after now and
     * no later than the cutoff. If fewer than two remain, further times are added in 45-minute
     * steps from the last one kept, or from target plus 45. With a 22:00 target and now at 23:00
     * no candidate is kept, and the result is 23:30 and 00:15. Before 22:10 the result is 22:10
     * and 22:25.
     */
    private fun nightGuardTimes(targetMillis: Long, nowMillis: Long, zone: ZoneId): List<Long> {
        val target = Instant.ofEpochMilli(targetMillis).atZone(zone)
        val cutoff = nightGuardCutoffMillis(targetMillis, zone)
        val initial = listOf(10L, 25L, 45L)
            .map { target.plusMinutes(it).toInstant().toEpochMilli() }
            .filter { it > nowMillis && it <= cutoff }
            .toMutableList()
        var cursor = initial.lastOrNull() ?: target.plusMinutes(45).toInstant().toEpochMilli()
        while (initial.size < 2 && cursor + TimeUnit.MINUTES.toMillis(45) <= cutoff) {
            cursor += TimeUnit.MINUTES.toMillis(45)
            if (cursor > nowMillis) initial += cursor
        }
        return initial.sorted().take(2)
    }

    /**
     * Returns the first local 02:00 strictly after the target. A 22:00 target gives 02:00 the next
     * day, 01:00 gives 02:00 the same date, and exactly 02:00 gives the next day's 02:00.
     */
    private fun nightGuardCutoffMillis(targetMillis: Long, zone: ZoneId): Long {
        val target = Instant.ofEpochMilli(targetMillis).atZone(zone)
        val sameNight2am = target.toLocalDate().atTime(2, 0).atZone(zone)
        return if (sameNight2am.isAfter(target)) sameNight2am.toInstant().toEpochMilli() else sameNight2am.plusDays(1).toInstant().toEpochMilli()
    }

    /**
     * The five wear kinds rotate through five lines by day of year; day 100 gives 100 % 5 = 0, the
     * first line. Their titles are "Night Guard" for the night-guard kinds, "EyeSpy alert" for
     * Overdue and "EyeSpy check-in" for Evening.
     */
    private fun copyFor(kind: ReminderKind, context: Context): Pair<String, String> {
        val day = LocalDate.now().dayOfYear
        return when (kind) {
            ReminderKind.Evening, ReminderKind.Overdue, ReminderKind.NightGuardOne, ReminderKind.NightGuardTwo, ReminderKind.NightGuardSnooze -> {
                val lines = listOf(
                    "lenses out, detective. case closed for tonight.",
                    "your corneas filed a report - they need a break. lenses out.",
                    "lenses out, friend. your eyes did a lot of looking today.",
                    "i'm on the case. lenses out.",
                    "i spy with my little eye... someone still in their lenses. out they go. no judgment."
                )
                val title = if (kind.name.startsWith("NightGuard")) "Night Guard" else if (kind == ReminderKind.Overdue) "EyeSpy alert" else "EyeSpy check-in"
                title to lines[day % lines.size]
            }
            ReminderKind.Morning -> "Morning check" to "morning! pop your lenses in - Blinky's on the case with you today."
            ReminderKind.Replacement -> "Pair replacement" to "fresh-pair day. your eyes earned a new set."
            ReminderKind.Rebooking -> {
                val doctor = context.getSharedPreferences("eyespy_notification_copy", Context.MODE_PRIVATE)
                    .getString("practice_name", null)
                "Eye exam check-in" to "your contact lens prescription may expire within 30 days. tap when you’re ready to book with ${doctor ?: "your practice"}."
            }
        }
    }

    /**
     * Any parse failure returns the fallback instead of throwing.
     */
    private fun String.toLocalTimeOr(fallback: LocalTime): LocalTime {
        return runCatching { LocalTime.parse(trim().uppercase(Locale.US), timeFormatter) }
            .getOrDefault(fallback)
    }

    private const val CHANNEL_ID = "eyespy_reminders"
    /**
     * These are internal so that other code in the module can match the broadcasts built here.
     */
    internal const val EXTRA_KIND = "notification_kind"
    internal const val ACTION_SHOW = "com.milato.eyespy.SHOW_NOTIFICATION"
    internal const val ACTION_LENSES_OUT = "com.milato.eyespy.NOTIFICATION_LENSES_OUT"
    internal const val ACTION_SNOOZE = "com.milato.eyespy.NOTIFICATION_SNOOZE"
}
