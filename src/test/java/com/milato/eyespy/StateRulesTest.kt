/*
 * Covers the state rules below the UI: AppStateStore persisting and restoring state, and
 * AppStateViewModel deriving the cycle label and checking clinic codes. Store tests persist a
 * state and compare what restore returns over a base state. View-model tests seed state through
 * the store and wait until the view model has finished launching before they read uiState or send
 * intents.
 */
package com.milato.eyespy

import com.milato.eyespy.data.AppStateStore
import com.milato.eyespy.model.AppIntent
import com.milato.eyespy.model.AppUiState
import com.milato.eyespy.model.ClinicLookupState
import com.milato.eyespy.model.DailyWearSession
import com.milato.eyespy.model.DoctorContext
import com.milato.eyespy.model.HomeDestination
import com.milato.eyespy.model.LensType
import com.milato.eyespy.model.RemovalQuality
import com.milato.eyespy.model.WallpaperOption
import com.milato.eyespy.state.AppStateViewModel
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StateRulesTest {
    private val doctor = DoctorContext("D1", "C1", "One", "https://one.example", logoUrl = "https://one.example/l.png", source = "clinic_code")

    /**
     * Every field except the selected screen must override the base passed to restore; the base's
     * lastExamAtMillis of 0 is replaced by the stored 1000. A second persist with a null doctor
     * and a null session must clear the values stored by the first persist rather than keep them.
     */
    @Test fun storeRoundTripsEveryFieldAndClearsARemovedPractice() = runBlocking {
        val store = AppStateStore(app)
        val state = AppUiState(
            hasCompletedOnboarding = true, displayName = "Ada", lensType = LensType.Custom, customReplacementDays = 9,
            animatedWallpaperEnabled = false, wallpaperOption = WallpaperOption.LotsOfAction, putInTimeLabel = "6:00 AM",
            takeOutTimeLabel = "9:00 PM", selectedHome = HomeDestination.Settings, linkedDoctor = doctor, clinicCodeInput = "C1",
            notificationsDenied = true, lastExamAtMillis = 1_000L, sessionStartedAtMillis = 2_000L, lifecycleStartedAtMillis = 3_000L,
            eveningReminderEnabled = false, overdueReminderEnabled = false, morningCheckEnabled = true,
            replacementReminderEnabled = false, nightGuardEnabled = false,
            history = listOf(DailyWearSession("Mon", "1h 00m", RemovalQuality.Late, 4_000L)),
        )
        store.persist(state)
        // The screen is not stored: a restart opens on Today.
        assertEquals(state.copy(selectedHome = HomeDestination.Dashboard), store.restore(AppUiState(lastExamAtMillis = 0L)))

        store.persist(state.copy(linkedDoctor = null, sessionStartedAtMillis = null))
        val restored = store.restore(AppUiState())
        assertEquals(listOf(null, null), listOf(restored.linkedDoctor, restored.sessionStartedAtMillis))
    }

    /**
     * Labels are trimmed on restore, and an entry whose day label is blank is dropped. The entry
     * built without a fourth argument restores with null in that place.
     */
    @Test fun historyKeepsTrimmedLabelsAndSkipsBlankEntries() = runBlocking {
        val store = AppStateStore(app)
        store.persist(AppUiState(history = listOf(
            DailyWearSession(" Tue ", " 2h 05m ", RemovalQuality.OnTime),
            DailyWearSession(" ", "1h 00m", RemovalQuality.Overdue),
        )))
        assertEquals(listOf(DailyWearSession("Tue", "2h 05m", RemovalQuality.OnTime, null)), store.restore(AppUiState()).history)
    }

    /**
     * Seeds first, so the view model restores this state. It waits for isLaunching to turn false,
     * so callers see the restored values rather than the defaults.
     */
    private fun viewModelWith(state: AppUiState): AppStateViewModel {
        seed(state)
        return AppStateViewModel(app).also { vm -> settleUntil { !vm.uiState.value.isLaunching } }
    }

    /**
     * A Daily lens always shows "fresh pair daily", and no pair start shows "start pair". A
     * Monthly pair is treated here as 30 days: 10 days and 1 hour in leaves 19.96 days, shown as
     * "19d left". A BiWeekly pair shows "due today" from 1 hour before to 1 hour after 14 days,
     * and "overdue" at 15 days and 1 hour.
     */
    @Test fun cycleLabelCountsWholeDaysLeftOfThePairsInterval() {
        val now = System.currentTimeMillis()
        fun label(lens: LensType, startedAgo: Long?) =
            viewModelWith(AppUiState(lensType = lens, lifecycleStartedAtMillis = startedAgo?.let { now - it })).uiState.value.cycleLabel
        val hour = TimeUnit.HOURS.toMillis(1)
        val day = TimeUnit.DAYS.toMillis(1)
        assertEquals("fresh pair daily", label(LensType.Daily, hour))
        assertEquals("start pair", label(LensType.Monthly, null))
        assertEquals("19d left", label(LensType.Monthly, 10 * day + hour))
        assertEquals("due today", label(LensType.BiWeekly, 14 * day - hour))
        assertEquals("due today", label(LensType.BiWeekly, 14 * day + hour))
        assertEquals("overdue", label(LensType.BiWeekly, 15 * day + hour))
    }

    /**
     * "  ab  " is rejected as too short on link, without any registry call. Editing the code
     * resets the state to Idle with the default prompt. A four-letter code moves straight to
     * Checking, and that state is read before any lookup can finish.
     */
    @Test fun clinicCodeIsCheckedForLengthBeforeAnyLookup() {
        val vm = viewModelWith(AppUiState(hasCompletedOnboarding = true))
        vm.handleIntent(AppIntent.UpdateClinicCode("  ab  "))
        vm.handleIntent(AppIntent.LinkClinicByCode)
        assertEquals(ClinicLookupState.Invalid to "Clinic code looks too short.", vm.uiState.value.let { it.clinicLookupState to it.clinicLookupMessage })
        vm.handleIntent(AppIntent.UpdateClinicCode("abcd"))
        assertEquals(ClinicLookupState.Idle to "If your doctor gave you a code, drop it here.", vm.uiState.value.let { it.clinicLookupState to it.clinicLookupMessage })
        vm.handleIntent(AppIntent.LinkClinicByCode)
        assertEquals(ClinicLookupState.Checking, vm.uiState.value.clinicLookupState)
    }
}
