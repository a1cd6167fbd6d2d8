/*
 * Checks the reminder alarms and notifications against Robolectric's AlarmManager and
 * NotificationManager shadows. Most tests first pin the local clock, grant the notification
 * permission and seed a wearing state. The app is then triggered by a launch, a broadcast or a
 * direct call to NotificationScheduler. Scheduled alarms are read back by kind through
 * scheduledAlarms. Notifications are posted directly by broadcasting to the notification receiver,
 * and their actions are then sent or launched to follow the flows after a tap.
 */
package com.milato.eyespy

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.milato.eyespy.data.EyeSpyBootReceiver
import com.milato.eyespy.data.EyeSpyNotificationReceiver
import com.milato.eyespy.data.NotificationScheduler
import com.milato.eyespy.data.ReminderKind
import com.milato.eyespy.model.AppUiState
import com.milato.eyespy.model.DoctorContext
import com.milato.eyespy.model.RemovalQuality
import java.time.LocalTime
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Linked doctor whose booking URL the rebooking test expects to be opened.
     */
    private val doctor = DoctorContext("DRALVAREZ01", "BRIGHT1", "Bright Eyes Optometry", "https://bright-eyes.example/book", source = "clinic_code")

    /**
     * One day in the past, so the Replacement alarm at thirty days is still ahead when the tests
     * run.
     */
    private val pairStartedAt = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)

    // A session put in at 17:00 with a 10:00 PM take-out, everything switched on.
    private fun wearing() = AppUiState(
        hasCompletedOnboarding = true,
        sessionStartedAtMillis = todayAt(LocalTime.of(17, 0)),
        morningCheckEnabled = true,
        lifecycleStartedAtMillis = pairStartedAt,
        linkedDoctor = doctor,
    )

    private fun notificationManager() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun alarmManager() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * Posts a notification without waiting for an alarm by sending the receiver's
     * SHOW_NOTIFICATION action with the kind's name as extra. It then polls until a notification
     * with that kind's id exists and returns it.
     */
    private fun showNotification(kind: ReminderKind): Notification {
        app.sendBroadcast(
            Intent(app, EyeSpyNotificationReceiver::class.java)
                .setAction("com.milato.eyespy.SHOW_NOTIFICATION").putExtra("notification_kind", kind.name),
        )
        settleUntil { notificationManager().getNotification(kind.notificationId) != null }
        return notificationManager().getNotification(kind.notificationId)
    }

    /**
     * At 18:00, with a session started at 17:00 and a 22:00 take-out, the expected times are:
     * Evening at 21:00, NightGuardOne at 22:10, NightGuardTwo at 22:25, Overdue at 22:30, and
     * Morning at 07:30 on the next day. Replacement falls thirty days after the pair start, and
     * Rebooking falls more than 300 days ahead.
     */
    @Test fun appSchedulesEachReminderThatIsOnAndAhead() {
        pinLocalTime(LocalTime.of(18, 0))
        grantNotifications()
        seed(wearing())
        launch().use {
            // The wait is for all seven kinds, because scheduling happens after launch and not
            // synchronously.
            settleUntil { scheduledAlarms().size == 7 }
        }
        val alarms = scheduledAlarms()
        assertEquals(todayAt(LocalTime.of(21, 0)), alarms["Evening"])
        assertEquals(todayAt(LocalTime.of(22, 30)), alarms["Overdue"])
        assertEquals(todayAt(LocalTime.of(22, 10)), alarms["NightGuardOne"])
        assertEquals(todayAt(LocalTime.of(22, 25)), alarms["NightGuardTwo"])
        assertEquals(todayAt(LocalTime.of(7, 30), plusDays = 1), alarms["Morning"])
        assertEquals(pairStartedAt + TimeUnit.DAYS.toMillis(30), alarms["Replacement"])
        // Only a lower bound is checked for Rebooking, so its exact offset is not fixed by this
        // test.
        assertTrue(alarms.getValue("Rebooking") > System.currentTimeMillis() + TimeUnit.DAYS.toMillis(300))
    }

    /**
     * Nothing is scheduled without the permission, and nothing is scheduled before onboarding even
     * with the permission. With evening and night-guard reminders off and no session, only the
     * three kinds that do not depend on a session remain, so Overdue is dropped as well.
     */
    @Test fun nothingIsScheduledBeforeOnboardingOrWithoutPermission() {
        pinLocalTime(LocalTime.of(18, 0))
        // The permission has not been granted yet at this call.
        NotificationScheduler.reschedule(app, wearing())
        assertEquals(emptyMap<String, Long>(), scheduledAlarms())
        grantNotifications()
        NotificationScheduler.reschedule(app, wearing().copy(hasCompletedOnboarding = false))
        assertEquals(emptyMap<String, Long>(), scheduledAlarms())
        NotificationScheduler.reschedule(app, wearing().copy(eveningReminderEnabled = false, nightGuardEnabled = false, sessionStartedAtMillis = null))
        assertEquals(setOf("Morning", "Replacement", "Rebooking"), scheduledAlarms().keys)
    }

    /**
     * At 23:00, already past the 22:00 target, NightGuardOne moves to 23:30 and NightGuardTwo
     * lands 45 minutes later at 00:15 the next day. At 01:30 on a session from yesterday,
     * NightGuardOne lands at 01:45, and a second guard 45 minutes later would fall at 02:30, so
     * none is set.
     */
    @Test fun nightGuardTimesFollowTheTargetUntilTheTwoOClockCutoff() {
        grantNotifications()
        pinLocalTime(LocalTime.of(23, 0))
        NotificationScheduler.reschedule(app, wearing())
        assertEquals(todayAt(LocalTime.of(23, 30)), scheduledAlarms()["NightGuardOne"])
        assertEquals(todayAt(LocalTime.of(0, 15), plusDays = 1), scheduledAlarms()["NightGuardTwo"])

        // Last night's 22:00 target: nothing may land after 02:00.
        pinLocalTime(LocalTime.of(1, 30))
        val startedYesterday = wearing().copy(sessionStartedAtMillis = todayAt(LocalTime.of(17, 0), plusDays = -1))
        NotificationScheduler.reschedule(app, startedYesterday)
        assertEquals(todayAt(LocalTime.of(1, 45)), scheduledAlarms()["NightGuardOne"])
        assertEquals(null, scheduledAlarms()["NightGuardTwo"])

        fun nightGuardAlarms() = scheduledAlarms().keys.filter { it.startsWith("NightGuard") }.toSet()
        // A snooze at 01:30 leaves NightGuardSnooze as the only night-guard alarm, with no
        // follow-up. At 01:50, a snooze twenty minutes ahead would pass 02:00, so no night-guard
        // alarm remains at all.
        NotificationScheduler.scheduleSnooze(app, startedYesterday)
        assertEquals(setOf("NightGuardSnooze"), nightGuardAlarms())
        pinLocalTime(LocalTime.of(1, 50))
        NotificationScheduler.scheduleSnooze(app, startedYesterday)
        assertEquals(emptySet<String>(), nightGuardAlarms())
    }

    /**
     * The boot broadcast alone must rebuild all seven alarms from the seeded state. The Morning
     * alarm is then fired, and the test waits both for its notification and for a Morning alarm to
     * be present.
     */
    @Test fun alarmPostsItsKindsNotificationAndMorningReschedules() {
        pinLocalTime(LocalTime.of(18, 0))
        grantNotifications()
        seed(wearing())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        settleUntil { scheduledAlarms().size == 7 }
        // The Morning alarm is found by the kind extra on the intent saved in its PendingIntent,
        // the same key that scheduledAlarms uses.
        val morning = alarmManager().scheduledAlarms.first { shadowOf(it.operation).savedIntent.getStringExtra("notification_kind") == "Morning" }
        alarmManager().fireAlarm(morning)
        settleUntil { postedNotifications().isNotEmpty() && scheduledAlarms().containsKey("Morning") }
        assertEquals("Morning check", postedNotifications().single().extras.getString(Notification.EXTRA_TITLE))

        val nightGuard = showNotification(ReminderKind.NightGuardOne)
        assertEquals("Night Guard", nightGuard.extras.getString(Notification.EXTRA_TITLE))
        // The order of the actions matters: the later tests send or launch actions 0, 1 and 2 by
        // index.
        assertEquals(listOf("Lenses Out", "Snooze 20m", "Going to sleep"), nightGuard.actions.map { it.title.toString() })
        assertEquals("Pair replacement", showNotification(ReminderKind.Replacement).extras.getString(Notification.EXTRA_TITLE))
    }

    /**
     * The content intent of the Rebooking notification is launched into MainActivity, which must
     * then start an ACTION_VIEW for the linked doctor's booking URL.
     */
    @Test fun rebookingNotificationOpensTheLinkedPracticesBookingPage() {
        grantNotifications()
        seed(wearing())
        val open = shadowOf(showNotification(ReminderKind.Rebooking).contentIntent).savedIntent
        launch(open).use {
            // The test peeks rather than takes, so the started activity is still there for
            // nextStartedActivity on the next line.
            settleUntil(rule) { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
            assertEquals(doctor.bookingUrl, shadowOf(app).nextStartedActivity.dataString)
        }
    }

    /**
     * At 18:00, the Lenses Out action cancels the night-guard notification and logs one session as
     * OnTime, since the 22:00 target has not passed yet. Only the alarms that do not depend on a
     * session are left.
     */
    @Test fun lensesOutActionEndsAndLogsTheSession() {
        pinLocalTime(LocalTime.of(18, 0))
        grantNotifications()
        seed(wearing())
        showNotification(ReminderKind.NightGuardOne).actions[0].actionIntent.send()
        settleUntil { notificationManager().getNotification(ReminderKind.NightGuardOne.notificationId) == null }
        assertEquals(listOf(RemovalQuality.OnTime), saved().history.map { it.quality })
        assertEquals(setOf("Morning", "Replacement", "Rebooking"), scheduledAlarms().keys)
    }

    /**
     * At 23:00, Snooze sets NightGuardSnooze about twenty minutes from now, within ten seconds,
     * and moves NightGuardTwo to 45 minutes after the snooze.
     */
    @Test fun snoozeActionSetsTwentyMinutesAndAFollowUp() {
        pinLocalTime(LocalTime.of(23, 0))
        grantNotifications()
        seed(wearing())
        showNotification(ReminderKind.NightGuardOne).actions[1].actionIntent.send()
        settleUntil { scheduledAlarms().containsKey("NightGuardSnooze") }
        val snoozeAt = scheduledAlarms().getValue("NightGuardSnooze")
        assertTrue(Math.abs(snoozeAt - System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(20)) < 10_000)
        assertEquals(snoozeAt + TimeUnit.MINUTES.toMillis(45), scheduledAlarms()["NightGuardTwo"])
    }

    /**
     * The third action's intent opens the take-out prompt. On the first launch, "Let it be"
     * snoozes. On the second launch, the prompt shows "Still awake?", and "Still surveilling" ends
     * the session, so exactly one session is logged.
     */
    @Test fun goingToSleepOpensTheStillAwakeCheck() {
        pinLocalTime(LocalTime.of(23, 0))
        grantNotifications()
        seed(wearing())
        val sleepCheck = shadowOf(showNotification(ReminderKind.NightGuardOne).actions[2].actionIntent).savedIntent
        launch(sleepCheck).use {
            rule.waitForText("take lenses out")
            rule.tap("Let it be")
            settleUntil { scheduledAlarms().containsKey("NightGuardSnooze") }
        }
        launch(sleepCheck).use {
            rule.waitForText("take lenses out")
            rule.onNodeWithText("Still awake?").assertExists()
            rule.tap("Still surveilling")
            settleUntil { saved().sessionStartedAtMillis == null }
        }
        assertEquals(1, saved().history.size)
    }

    /**
     * A locale change sent to the boot receiver must leave no alarms. The sleep gives any work
     * running in the background time to schedule before the empty check. Each time or zone change
     * must rebuild all seven alarms after cancelAll has cleared them.
     */
    @Test fun timeChangesRebuildAlarmsAndOtherBroadcastsDoNothing() {
        pinLocalTime(LocalTime.of(18, 0))
        grantNotifications()
        seed(wearing())
        app.sendBroadcast(Intent(app, EyeSpyBootReceiver::class.java).setAction(Intent.ACTION_LOCALE_CHANGED))
        // Always true, so this runs exactly one 100 ms step of the looper.
        settleUntil { true }
        Thread.sleep(300)
        assertEquals(emptyMap<String, Long>(), scheduledAlarms())
        for (action in listOf(Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED)) {
            NotificationScheduler.cancelAll(app)
            app.sendBroadcast(Intent(action))
            settleUntil { scheduledAlarms().size == 7 }
        }
    }
}
