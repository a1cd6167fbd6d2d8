/*
 * Walks the first-run flow through the full activity, and every test starts from a default
 * AppUiState. It covers the launch logo, the name step, the routine with its platform pickers, the
 * reminder style, notifications with an optional clinic code, and the world picker that ends on
 * Today. walkTo replays earlier steps to reach the one under test, so a change to step order,
 * titles or captions must be mirrored in steps.
 */
package com.milato.eyespy

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.milato.eyespy.model.AppUiState
import com.milato.eyespy.model.LensType
import com.milato.eyespy.model.WallpaperOption
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun firstRun() = seed(AppUiState())

    /**
     * Each pair holds a step's title and the button that leaves it; the last button is empty
     * because walkTo stops on reaching that title before any tap.
     */
    private val steps = listOf(
        "meet your detective" to "let's go",
        "your lens routine" to "save routine",
        "the evening watch" to "continue",
        "stay in the loop" to "Skip notifications for now",
        "and finally... pick your world" to "",
    )

    private fun walkTo(title: String) {
        rule.waitForText(steps.first().first)
        // The name is typed before any tap because the first button stays disabled until it is
        // non-blank; this needs the first step to hold exactly one text field.
        rule.onNode(hasSetTextAction()).performTextInput("Ada")
        for ((stepTitle, button) in steps) {
            if (stepTitle == title) break
            rule.tap(button)
        }
        rule.waitForText(title)
    }

    /**
     * The dialog is read right after the tap, so it must be the one the tap opened; the cast holds
     * because the time and date pickers are AlertDialog subclasses, and the positive button
     * applies the answer.
     */
    private fun pick(buttonText: String, answer: (Dialog) -> Unit) {
        rule.tap(buttonText)
        val dialog = ShadowDialog.getLatestDialog()
        answer(dialog)
        (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        rule.waitForIdle()
    }

    @Test fun launchScreenShowsUntilStateIsRestoredThenOnboarding() = launch().use {
        rule.waitForIdle()
        // Checked on the first idle before state is restored; once the first step shows, the logo
        // must be gone.
        rule.onNodeWithContentDescription("EyeSpy logo").assertExists()
        rule.waitForText("meet your detective")
        rule.onNodeWithContentDescription("EyeSpy logo").assertDoesNotExist()
    }

    @Test fun welcomeNeedsANonBlankName() = launch().use {
        rule.waitForText("meet your detective")
        rule.onNodeWithText("let's go").assertIsNotEnabled()
        // Spaces alone count as blank, so the button stays disabled and the IME action below
        // leaves the step in place.
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        rule.onNodeWithText("let's go").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitForIdle()
        rule.onNodeWithText("meet your detective").assertExists()

        // The surrounding spaces are trimmed before saving, so "  Ada " is stored as "Ada".
        rule.onNode(hasSetTextAction()).performTextReplacement("  Ada ")
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitForText("your lens routine")
        settleUntil { saved().displayName == "Ada" }
    }

    @Test fun routineSavesLensCycleTimesAndExamMonth() = launch().use {
        walkTo("your lens routine")
        // Custom starts at 21 days and each + adds one, giving 22.
        rule.tap("Custom")
        rule.waitForText("Replacement cycle: 21 days")
        rule.tap("+")
        rule.waitForText("Replacement cycle: 22 days")
        // The only toggle on this step; the assertions below show it turns morningCheckEnabled on.
        rule.onNode(isToggleable()).performClick()
        // Each button is captioned with its current time, and the 24-hour 21:15 comes back as 9:15
        // PM.
        pick("10:00 PM") { (it as TimePickerDialog).updateTime(21, 15) }
        rule.waitForText("9:15 PM")
        pick("7:30 AM") { (it as TimePickerDialog).updateTime(6, 45) }
        val examYear = LocalDate.now().minusYears(1).year
        // The exam button shows the current month and year. DatePicker months count from zero, so
        // 2 is March, and although day 3 is picked the saved date falls on the 15th.
        pick(LocalDate.now().format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US))) {
            (it as DatePickerDialog).updateDate(examYear, 2, 3)
        }
        rule.tap("save routine")
        rule.waitForText("the evening watch")

        settleUntil { saved().takeOutTimeLabel == "9:15 PM" }
        val state = saved()
        assertEquals(LensType.Custom, state.lensType)
        assertEquals(22, state.customReplacementDays)
        assertEquals(true, state.morningCheckEnabled)
        assertEquals("6:45 AM", state.putInTimeLabel)
        val exam = Instant.ofEpochMilli(state.lastExamAtMillis).atZone(ZoneId.systemDefault()).toLocalDate()
        assertEquals(LocalDate.of(examYear, 3, 15), exam)
    }

    @Test fun protectionChoosesStandardOrNightGuard() = launch().use {
        walkTo("the evening watch")
        rule.tap("Standard reminders")
        // Each choice is checked through the saved nightGuardEnabled flag, standard first and
        // Night Guard after.
        settleUntil { !saved().nightGuardEnabled }
        rule.tap("Night Guard")
        settleUntil { saved().nightGuardEnabled }
        rule.tap("continue")
        rule.waitForText("stay in the loop")
    }

    @Test fun notificationsGrantedOrDeniedBothMoveOn() {
        launch().use {
            walkTo("stay in the loop")
            rule.tap("have a clinic code? enter it")
            rule.waitForText("Clinic code")
            // Hiding removes the field, as the absence check below shows.
            rule.tap("hide clinic code")
            rule.waitForIdle()
            rule.onNodeWithText("Clinic code").assertDoesNotExist()

            rule.tap("turn on notifications")
            // The permission result is delivered straight to the activity with the request's own
            // code and permissions, marked denied; the flow still advances and records the denial.
            it.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                activity.onRequestPermissionsResult(
                    request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED),
                )
            }
            rule.waitForText("and finally... pick your world")
            settleUntil { saved().notificationsDenied }
        }
        // The second half starts again from a first-run state with the permission granted, so the
        // same tap moves straight on.
        seed(AppUiState())
        grantNotifications()
        launch().use {
            walkTo("stay in the loop")
            rule.tap("turn on notifications")
            rule.waitForText("and finally... pick your world")
        }
    }

    @Test fun notificationsStepLinksAClinicCode() = launch().use {
        // This test runs its own registry server and stops it at the end.
        val registry = servePracticeRegistry()
        walkTo("stay in the loop")
        rule.tap("have a clinic code? enter it")
        val field = rule.onNode(hasSetTextAction() and hasText("Clinic code"))
        field.performTextInput("ab ")
        rule.tap("Next & link")
        // A two-letter code is rejected as too short, and the replaced code then links.
        rule.waitForText("Clinic code looks too short.")
        field.performTextReplacement("lake22")
        rule.tap("Next & link")
        rule.waitForText("Linked to Lakeside Vision Clinic")
        registry.stop(0)
    }

    @Test fun worldPicksWallpaperAndFinishesOnToday() = launch().use {
        walkTo("and finally... pick your world")
        rule.tap(WallpaperOption.FlyingUfo.title)
        // The world step has one toggle; clicking it turns animatedWallpaperEnabled off, as the
        // final assertions check.
        rule.onNode(isToggleable()).performClick()
        rule.tap("finish setup")
        rule.waitForText("put lenses in")
        settleUntil { saved().hasCompletedOnboarding }
        val state = saved()
        assertEquals(WallpaperOption.FlyingUfo, state.wallpaperOption)
        assertEquals(false, state.animatedWallpaperEnabled)
        // The name typed in walkTo's first step survives to the end of the flow.
        assertEquals("Ada", state.displayName)
    }
}
