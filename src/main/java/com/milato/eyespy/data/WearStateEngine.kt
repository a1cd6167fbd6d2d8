/*
 * Classifies an open lens session against its target removal time, which NotificationScheduler
 * also uses to place its reminders. With no session the state is Out. A session is Warning from
 * one hour before the target and Overdue from 30 minutes after it, or after 14 hours of wear,
 * whichever comes first. removalQuality grades a removal against the same target, and elapsedClock
 * formats how long the session has run. The object holds no state; every result comes from its
 * arguments.
 */
package com.milato.eyespy.data

import com.milato.eyespy.model.RemovalQuality
import com.milato.eyespy.model.WearState
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.TimeUnit

object WearStateEngine {
    private val WARNING_LEAD_MILLIS = TimeUnit.HOURS.toMillis(1)
    private val OVERDUE_DELAY_MILLIS = TimeUnit.MINUTES.toMillis(30)
    private val MAX_SESSION_MILLIS = TimeUnit.HOURS.toMillis(14)

    fun state(
        nowMillis: Long,
        sessionStartMillis: Long?,
        takeOutTime: LocalTime,
        zone: ZoneId = ZoneId.systemDefault()
    ): WearState {
        if (sessionStartMillis == null) return WearState.Out
        // The 14-hour cap comes before the target check. A session started at 06:00 with a 22:00
        // take-out is Overdue from 20:00.
        if (nowMillis - sessionStartMillis >= MAX_SESSION_MILLIS) return WearState.Overdue

        val targetRemoval = targetRemovalMillis(sessionStartMillis, takeOutTime, zone)
        return when {
            // Overdue is tested first. With a 22:00 target the state is Safe before 21:00, Warning
            // from 21:00 until just before 22:30, and Overdue from 22:30.
            nowMillis >= targetRemoval + OVERDUE_DELAY_MILLIS -> WearState.Overdue
            nowMillis >= targetRemoval - WARNING_LEAD_MILLIS -> WearState.Warning
            else -> WearState.Safe
        }
    }

    fun removalQuality(
        sessionStartMillis: Long,
        removalAtMillis: Long,
        takeOutTime: LocalTime,
        zone: ZoneId = ZoneId.systemDefault()
    ): RemovalQuality {
        val targetRemoval = targetRemovalMillis(sessionStartMillis, takeOutTime, zone)
        return when {
            // On time up to and including the target, Late for up to 30 minutes after it, and
            // Overdue beyond that.
            removalAtMillis <= targetRemoval -> RemovalQuality.OnTime
            removalAtMillis <= targetRemoval + OVERDUE_DELAY_MILLIS -> RemovalQuality.Late
            else -> RemovalQuality.Overdue
        }
    }

    fun targetRemovalMillis(
        sessionStartMillis: Long,
        takeOutTime: LocalTime,
        zone: ZoneId = ZoneId.systemDefault()
    ): Long {
        val start = Instant.ofEpochMilli(sessionStartMillis).atZone(zone)
        // The take-out time is placed on the session's local start date, with seconds dropped. A
        // start strictly after that moment moves it to the next day: a 23:00 start with a 22:00
        // take-out gives 22:00 the next day, while a start at exactly 22:00 keeps the same day.
        val sameDay = start.toLocalDate().atTime(takeOutTime.withSecond(0).withNano(0)).atZone(zone)
        val target = if (sessionStartMillis > sameDay.toInstant().toEpochMilli()) sameDay.plusDays(1) else sameDay
        return target.toInstant().toEpochMilli()
    }

    fun elapsedClock(nowMillis: Long, sessionStartMillis: Long?): String {
        if (sessionStartMillis == null) return "Not wearing"
        // The floor of one second makes the clock read 00:00:01 right away, even if now is before
        // the start. Hours do not wrap, so 26 hours shows as 26:00:00.
        val elapsed = (nowMillis - sessionStartMillis).coerceAtLeast(1000)
        val hours = TimeUnit.MILLISECONDS.toHours(elapsed)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(elapsed) % 60
        val seconds = TimeUnit.MILLISECONDS.toSeconds(elapsed) % 60
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
    }
}
