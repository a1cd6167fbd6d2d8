/*
 * Drives the main screens after onboarding through the full activity. It covers Today's session
 * and pair buttons, navigation to History and Settings and back, the history summary, saving of
 * settings and the notification-settings shortcut. Each test calls seed before launch, acts on
 * visible text and checks saved() afterwards, with settleUntil waiting on conditions about
 * saved().
 */
package com.milato.eyespy

import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.milato.eyespy.model.AppUiState
import com.milato.eyespy.model.DailyWearSession
import com.milato.eyespy.model.LensType
import com.milato.eyespy.model.RemovalQuality
import com.milato.eyespy.model.WallpaperOption
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * The empty rule starts no activity itself; each launch() block starts one and the rule finds
     * whichever Compose content is running.
     */
    @get:Rule val rule = createEmptyComposeRule()

    // Take-out three hours from now keeps a session just started Safe and its removal on time.
    private val onboarded = AppUiState(
        hasCompletedOnboarding = true,
        displayName = "Ada",
        takeOutTimeLabel = LocalTime.now().plusHours(3).format(DateTimeFormatter.ofPattern("h:mm a", Locale.US)),
    )

    /**
     * Only the removal quality varies; the day and duration are fixed, so rows differ just by
     * their quality label.
     */
    private fun session(quality: RemovalQuality) = DailyWearSession("Mon", "14h 00m", quality)

    @Test fun todayRunsASessionAndLogsItsRemoval() {
        seed(onboarded)
        launch().use {
            rule.tap("put lenses in")
            rule.waitForText("All Good")
            rule.onNodeWithText("lenses in").assertExists()
            // Matching the prefix 00:00:0 lets the check pass during the running clock's first ten
            // seconds without depending on the exact second.
            rule.waitForText("00:00:0", substring = true)
            rule.onNodeWithText("Today's take-out isn't logged yet.").assertExists()

            rule.tap("take lenses out")
            rule.waitForText("Lenses Out")
            // One put-in and take-out cycle gives one removal, so each counter on the screen reads
            // 1 on time and 0 overdue.
            rule.onNodeWithText("1 on-time removals").assertExists()
            rule.onNodeWithText("Today's take-out is logged.").assertExists()
            rule.onNodeWithText("On time: 1 · Overdue: 0").assertExists()

            rule.tap("History")
            rule.waitForText("On Time")
            // The session lasted only seconds, so its duration shows as 0h 00m.
            rule.onNodeWithText("Duration: 0h 00m").assertExists()
        }
    }

    @Test fun todayStartsAndReplacesAPair() {
        seed(onboarded)
        launch().use {
            rule.waitForText("Hi, Ada")
            // Matching the text together with a click action selects the button's node.
            rule.onNode(hasText("start pair") and hasClickAction()).performClick()
            rule.waitForText("29d left")
            rule.tap("replace pair")
            // Replacing shows no new text to wait for, so the test waits on the saved start time
            // instead.
            settleUntil { saved().lifecycleStartedAtMillis != null }
        }
        // A second launch with Daily lenses shows the daily wording in place of a countdown.
        seed(onboarded.copy(lensType = LensType.Daily))
        launch().use { rule.waitForText("fresh pair daily") }
    }

    @Test fun todayLeadsToHistoryAndSettingsAndBack() {
        seed(onboarded)
        launch().use {
            rule.tap("Settings")
            rule.waitForText("Blinky and you")
            // The ← control leaves Settings here, and system back from History below must reach
            // Today as well.
            rule.tap("←")
            rule.tap("History")
            rule.waitForText("No sessions yet")
            it.onActivity { activity -> activity.onBackPressedDispatcher.onBackPressed() }
            rule.waitForText("put lenses in")
        }
    }

    @Test fun historySummarisesSessions() {
        // Three on-time nights and one overdue give 3 / 4 = 75%, the figure checked below.
        seed(onboarded.copy(history = listOf(RemovalQuality.OnTime, RemovalQuality.OnTime, RemovalQuality.OnTime, RemovalQuality.Overdue).map(::session)))
        launch().use {
            rule.tap("History")
            rule.waitForText("blinky sees an on-time streak.")
            rule.onNodeWithText("75% of your logged nights finished on time.").assertExists()
            assertEquals(3, rule.onAllNodesWithText("On Time").fetchSemanticsNodes().size)
            // Overdue is counted twice with only one overdue session, so one other node on the
            // screen carries that exact text besides the row.
            assertEquals(2, rule.onAllNodesWithText("Overdue").fetchSemanticsNodes().size)
            rule.tap("←")
            rule.waitForText("put lenses in")
        }
    }

    @Test fun settingsChangesAreSavedAndRestoredOnStartAndResume() {
        seed(onboarded)
        launch().use {
            rule.tap("Settings")
            rule.waitForText("Blinky says hi, Ada")
            rule.onNode(hasSetTextAction() and hasText("Ada")).performTextReplacement("Grace")
            rule.waitForText("Blinky says hi, Grace")
            rule.tap("Daily")
            rule.waitForText("Daily lenses do not use a pair-cycle alert.")
            // Toggles are found by position on the Settings screen, so reordering them changes
            // what indexes 0, 1 and 5 reach; index 5 is the one Daily disables.
            rule.onAllNodes(isToggleable())[5].assertIsNotEnabled()
            rule.tap("Bi-Weekly")
            rule.waitForText("Once you start a pair, Blinky nudges you when its 14-day cycle ends.")
            rule.tap(WallpaperOption.CutePlanets.title)
            rule.onAllNodes(isToggleable())[0].performClick()
            rule.onAllNodes(isToggleable())[1].performClick()
            // After the two toggle taps, the closing assertions expect both the animated wallpaper
            // and the evening reminder to be off.
            settleUntil { !saved().eveningReminderEnabled }
        }
        val state = saved()
        assertEquals(listOf("Grace", LensType.BiWeekly, WallpaperOption.CutePlanets, false),
            listOf(state.displayName, state.lensType, state.wallpaperOption, state.animatedWallpaperEnabled))

        launch().use {
            rule.waitForText("Hi, Grace")
            // A change saved while the app is away shows on the next resume.
            it.moveToState(Lifecycle.State.CREATED)
            seed(saved().copy(displayName = "Lin"))
            it.moveToState(Lifecycle.State.RESUMED)
            rule.waitForText("Hi, Lin")
        }
    }

    @Test fun settingsOffersSystemNotificationSettingsWhileNotificationsAreOff() {
        seed(onboarded)
        launch().use {
            rule.tap("Settings")
            rule.tap("Open Android settings")
            // nextStartedActivity returns the activity start the tap made, so the intent's action
            // is checked without leaving the test.
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        }
        grantNotifications()
        launch().use {
            rule.tap("Settings")
            // Waiting for the Settings title first keeps the absence check below from passing
            // before the screen is shown.
            rule.waitForText("Blinky and you")
            rule.onNodeWithText("Notifications are off").assertDoesNotExist()
        }
    }
}
