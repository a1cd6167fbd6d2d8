/*
 * Shared helpers for the Robolectric tests. They cover the test Application, seeding and reading
 * the persisted state through AppStateStore, launching MainActivity, and advancing the main looper
 * until a condition holds. They also pin the local clock by moving the default time zone, read
 * alarms and notifications from the system service shadows, and serve a stub practice registry.
 * Tests usually call them in this order: pinLocalTime and grantNotifications, then seed, then
 * launch or a broadcast, then settleUntil or waitForText, and finally scheduledAlarms,
 * postedNotifications or saved.
 */
package com.milato.eyespy

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.milato.eyespy.data.AppStateStore
import com.milato.eyespy.model.AppUiState
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Blocks until the state is written, so a following launch or view model restores it.
 */
fun seed(state: AppUiState) = runBlocking { AppStateStore(app).persist(state) }

/**
 * Restores over a default AppUiState, so any field that was never stored reads back as its
 * default.
 */
fun saved(): AppUiState = runBlocking { AppStateStore(app).restore(AppUiState()) }

/**
 * Clearing the static factory instance makes the next ViewModel factory bind to the current test's
 * Application. By default the intent simply opens MainActivity.
 */
fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> {
    // Each test has its own Application, but lifecycle keeps the first one's ViewModel factory.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    return ActivityScenario.launch(intent)
}

fun grantNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

/** Runs the main looper (the app's timers) in 100 ms steps, and waits for IO, until [condition] holds. */
fun settleUntil(rule: ComposeTestRule? = null, condition: () -> Boolean) {
    // Twenty seconds in nanoseconds. The condition is checked after every step, so it passes as
    // soon as it holds, and the check fails with IllegalStateException once the deadline is
    // passed.
    val deadline = System.nanoTime() + 20_000_000_000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // With a rule, Compose is also allowed to settle before the condition reads the semantics
        // tree.
        rule?.waitForIdle()
        if (condition()) return
        check(System.nanoTime() < deadline) { "condition not reached" }
        Thread.sleep(10)
    }
}

/**
 * Matches exactly unless substring is set. fetchSemanticsNodes tolerates zero or several matches
 * while it waits.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    settleUntil(this) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * onNodeWithText needs exactly one node, so a text that appears more than once fails at the click
 * even after the wait succeeds.
 */
fun ComposeTestRule.tap(text: String) {
    waitForText(text)
    onNodeWithText(text).performClick()
}

/** Moves the default zone so that the local clock now reads about [time] (within a minute). */
fun pinLocalTime(time: LocalTime): ZoneId {
    // Duration between two LocalTimes can be negative. floorMod and the 720 shift fold it into the
    // range -720 to 719 minutes, an offset of at most twelve hours either way. For example, with
    // UTC at 10:00 and a target of 01:30, the difference is -510 minutes, floorMod(210, 1440) -
    // 720 gives -510, and the zone becomes -08:30.
    val minutes = Duration.between(LocalTime.now(ZoneOffset.UTC), time).toMinutes()
    val zone = ZoneOffset.ofTotalSeconds((Math.floorMod(minutes + 720, 1440) - 720).toInt() * 60)
    TimeZone.setDefault(TimeZone.getTimeZone(zone))
    return zone
}

/**
 * Uses the default zone, so call it after pinLocalTime when comparing against alarms set for the
 * pinned clock.
 */
fun todayAt(time: LocalTime, plusDays: Long = 0): Long =
    LocalDate.now(ZoneId.systemDefault()).plusDays(plusDays).atTime(time)
        .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

/** Alarm kind name to trigger time, as AlarmManager holds them. */
fun scheduledAlarms(): Map<String, Long> =
    shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.associate {
        // associate keeps the last alarm for each kind. The !! fails the test on any alarm without
        // the kind extra.
        shadowOf(it.operation).savedIntent.getStringExtra("notification_kind")!! to it.triggerAtMs
    }

fun postedNotifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

/** Serves stubs/practice-registry on this machine and points the app at it. */
fun servePracticeRegistry(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
        val file = File("stubs/practice-registry" + exchange.requestURI.path)
        val body = if (file.isFile) file.readBytes() else null
        exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1L)
        body?.let { exchange.responseBody.write(it) }
        exchange.close()
    }
    start()
    // Set after start so the actual bound port is known. The app reads this property as its
    // registry URL.
    System.setProperty("eyespy.registryUrl", "http://127.0.0.1:${address.port}/data/app-practices.json")
}
