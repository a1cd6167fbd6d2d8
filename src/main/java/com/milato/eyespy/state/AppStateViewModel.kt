/*
 * Keeps the app's whole UI state in one StateFlow and turns each AppIntent into a new copy of that
 * state. Changes made through updateState go through recompute, which derives the wear state, wear
 * clock, worn-today flag, removal counts and cycle label from the stored fields and the current
 * time. Startup restores from AppStateStore and then completes `restored`; deep links and
 * refreshes wait on it so they act on the restored state. Store writes with their notification
 * rescheduling run under persistMutex, the same lock refreshPersistedState holds while it reads,
 * so a read and a write never interleave.
 */
package com.milato.eyespy.state

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.milato.eyespy.data.AppStateStore
import com.milato.eyespy.data.DoctorLinkService
import com.milato.eyespy.data.NotificationScheduler
import com.milato.eyespy.data.WearStateEngine
import com.milato.eyespy.model.AppIntent
import com.milato.eyespy.model.AppUiState
import com.milato.eyespy.model.ClinicLookupState
import com.milato.eyespy.model.DailyWearSession
import com.milato.eyespy.model.HomeDestination
import com.milato.eyespy.model.RemovalQuality
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Shown as clinicLookupMessage each time the clinic code input is edited.
 */
private const val CLINIC_CODE_PROMPT =
    "If your doctor gave you a code, drop it here."

class AppStateViewModel(
    application: Application
) : AndroidViewModel(application) {
    private val appContext = application.applicationContext
    private val stateStore = AppStateStore(appContext)

    private val _uiState = MutableStateFlow(AppUiState())
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()
    /**
     * Completed once, after the startup restore has been applied and notifications rescheduled;
     * consumeDeepLink and refreshPersistedState await it so a restore can't replace their results.
     */
    private val restored = CompletableDeferred<Unit>()
    /**
     * Serialises each persist-and-reschedule in updateState against the store read in
     * refreshPersistedState.
     */
    private val persistMutex = Mutex()
    // Counts updateState calls, so a refresh can tell whether the state changed while it read.
    private var updateCount = 0

    init {
        viewModelScope.launch {
            // The permission flag is replaced with the live check, so whatever value was stored is
            // ignored.
            val restoredState = stateStore.restore(_uiState.value)
            // Assigned directly rather than through updateState, so this restore is neither
            // written back nor counted in updateCount.
            _uiState.value = recompute(
                restoredState.copy(
                    notificationsDenied = !NotificationScheduler.canNotify(appContext)
                )
            )
            // The channel is created before the first reschedule posts anything through it.
            NotificationScheduler.createChannel(appContext)
            NotificationScheduler.reschedule(appContext, _uiState.value)
            restored.complete(Unit)
            // Runs as a child coroutine so the registry refresh does not hold up the launch delay
            // below.
            launch {
                DoctorLinkService.refreshRemoteRegistry()
            }
            // The launch screen stays at least 900 ms after the restore; FinishLaunch then clears
            // isLaunching without persisting.
            delay(900L)
            handleIntent(AppIntent.FinishLaunch)
        }

        // Refresh the derived state once a second while not launching.
        viewModelScope.launch {
            while (isActive) {
                delay(1_000L)
                // Ticks update the flow directly, so they neither persist nor bump updateCount,
                // and a refresh reading the store at that moment still applies its result.
                if (!_uiState.value.isLaunching) {
                    _uiState.update { current -> recompute(current) }
                }
            }
        }
    }

    /**
     * Most intents go through updateState and are persisted; FinishLaunch and Tick only recompute,
     * while SnoozeNightGuard and LinkClinicByCode don't take that path directly.
     */
    fun handleIntent(intent: AppIntent) {
        when (intent) {
            AppIntent.FinishLaunch -> {
                updateState(persist = false) {
                    it.copy(isLaunching = false)
                }
            }
            AppIntent.Tick -> {
                // The identity transform re-derives the time-based fields and counts as an update.
                updateState(persist = false) { it }
            }

            is AppIntent.SetDisplayName -> {
                updateState { it.copy(displayName = intent.value) }
            }

            is AppIntent.SelectLensType -> {
                updateState { it.copy(lensType = intent.lensType) }
            }

            is AppIntent.SetCustomReplacementDays -> {
                updateState {
                    // Values below 1 are stored as 1, so 0 or -5 both become 1.
                    it.copy(customReplacementDays = intent.days.coerceAtLeast(1))
                }
            }

            is AppIntent.SelectWallpaper -> {
                updateState { it.copy(wallpaperOption = intent.wallpaper) }
            }

            is AppIntent.SetWallpaperMotionEnabled -> {
                updateState { it.copy(animatedWallpaperEnabled = intent.enabled) }
            }

            is AppIntent.SetPutInTimeLabel -> {
                updateState { it.copy(putInTimeLabel = intent.value) }
            }

            is AppIntent.SetTakeOutTimeLabel -> {
                updateState { it.copy(takeOutTimeLabel = intent.value) }
            }

            is AppIntent.SetLastExamAt -> {
                updateState { it.copy(lastExamAtMillis = intent.valueMillis) }
            }

            is AppIntent.SetNotificationPermissionResult -> {
                updateState { it.copy(notificationsDenied = !intent.granted) }
            }

            is AppIntent.SetEveningReminder -> {
                updateState { it.copy(eveningReminderEnabled = intent.enabled) }
            }

            is AppIntent.SetNightGuard -> {
                updateState { it.copy(nightGuardEnabled = intent.enabled) }
            }

            is AppIntent.SetOverdueReminder -> {
                updateState { it.copy(overdueReminderEnabled = intent.enabled) }
            }

            is AppIntent.SetMorningCheck -> {
                updateState { it.copy(morningCheckEnabled = intent.enabled) }
            }

            is AppIntent.SetReplacementReminder -> {
                updateState { it.copy(replacementReminderEnabled = intent.enabled) }
            }

            AppIntent.SnoozeNightGuard -> {
                // Schedules from the current state without changing it, so nothing is persisted.
                NotificationScheduler.scheduleSnooze(appContext, _uiState.value)
            }

            is AppIntent.UpdateClinicCode -> {
                updateState {
                    // Editing the code clears any earlier lookup result back to Idle.
                    it.copy(
                        clinicCodeInput = intent.value,
                        clinicLookupState = ClinicLookupState.Idle,
                        clinicLookupMessage = CLINIC_CODE_PROMPT
                    )
                }
            }

            AppIntent.LinkClinicByCode -> {
                linkClinicByCode()
            }

            AppIntent.CompleteOnboarding -> {
                updateState {
                    it.copy(
                        hasCompletedOnboarding = true,
                        selectedHome = HomeDestination.Dashboard
                    )
                }
            }

            is AppIntent.Navigate -> {
                updateState { it.copy(selectedHome = intent.destination) }
            }

            AppIntent.ToggleSession -> {
                toggleSession()
            }

            AppIntent.StartOrReplacePair -> {
                // Resets the pair's start to now; cycleLabel counts the replacement interval from
                // this time.
                updateState {
                    it.copy(
                        lifecycleStartedAtMillis = System.currentTimeMillis()
                    )
                }
            }

            AppIntent.ClearPractice -> {
                updateState {
                    it.copy(
                        linkedDoctor = null,
                        clinicCodeInput = "",
                        clinicLookupState = ClinicLookupState.Idle,
                        clinicLookupMessage = "Practice link cleared. You can reconnect anytime."
                    )
                }
            }
        }
    }

    /**
     * Maps the lookup result to the same states as a code lookup, with link-specific messages, and
     * persists it.
     */
    fun consumeDeepLink(uri: Uri) {
        viewModelScope.launch {
            restored.await()
            when (val result = DoctorLinkService.resolveFromDeepLink(uri)) {
                is DoctorLinkService.LookupResult.Matched -> updateState {
                    it.copy(
                        linkedDoctor = result.doctor,
                        clinicLookupState = ClinicLookupState.Matched,
                        clinicLookupMessage = "Linked to ${result.doctor.doctorName}. Booking stays pointed there."
                    )
                }
                DoctorLinkService.LookupResult.Invalid -> updateState {
                    it.copy(
                        clinicLookupState = ClinicLookupState.Invalid,
                        clinicLookupMessage = "This practice link is not active."
                    )
                }
                DoctorLinkService.LookupResult.Unavailable -> updateState {
                    it.copy(
                        clinicLookupState = ClinicLookupState.Unavailable,
                        clinicLookupMessage = "Couldn't reach the practice registry. Try again in a moment."
                    )
                }
            }
        }
    }

    fun refreshPersistedState() {
        viewModelScope.launch {
            restored.await()
            // Reads the store only after queued writes, and keeps a change made while it reads
            // (such as a practice link resolved at this resume) rather than the older stored copy.
            persistMutex.withLock {
                val updatesBefore = updateCount
                val restoredState = stateStore.restore(_uiState.value)
                // If an update lands during the read, say the count moves from 5 to 6, the
                // restored copy is dropped and the in-memory state stays.
                if (updateCount == updatesBefore) {
                    _uiState.value = recompute(
                        restoredState.copy(
                            notificationsDenied = !NotificationScheduler.canNotify(appContext)
                        )
                    )
                }
            }
            // Runs outside the lock and whether or not the restored copy was applied.
            NotificationScheduler.reschedule(appContext, _uiState.value)
        }
    }

    /**
     * The first toggle starts a session at now; the next closes it, grading the removal against
     * the take-out label, or 22:00 when the label doesn't parse.
     */
    private fun toggleSession() {
        val current = _uiState.value
        val now = System.currentTimeMillis()
        val active = current.sessionStartedAtMillis

        if (active == null) {
            updateState {
                it.copy(sessionStartedAtMillis = now)
            }
            return
        }

        val quality = WearStateEngine.removalQuality(
            sessionStartMillis = active,
            removalAtMillis = now,
            takeOutTime = current.takeOutTimeLabel.toLocalTimeOrDefault(DEFAULT_TAKE_OUT)
        )
        // A session from 8:00 to 17:30 gets the duration label "9h 30m".
        val completed = DailyWearSession(
            dateLabel = dayLabel(now),
            durationLabel = durationLabel(now - active),
            quality = quality,
            completedAtMillis = now
        )

        // Newest entry first; the list is capped at 60, so the oldest entry drops off when a 61st
        // is added.
        updateState {
            it.copy(
                sessionStartedAtMillis = null,
                history = (listOf(completed) + it.history).take(60)
            )
        }
    }

    /**
     * Only derived fields change; stored fields pass through untouched, so it can run on any state
     * as often as needed.
     */
    private fun recompute(state: AppUiState): AppUiState {
        val now = System.currentTimeMillis()
        val parsedTakeOut = state.takeOutTimeLabel.toLocalTimeOrDefault(DEFAULT_TAKE_OUT)
        val wear = WearStateEngine.state(
            nowMillis = now,
            sessionStartMillis = state.sessionStartedAtMillis,
            takeOutTime = parsedTakeOut
        )
        val zone = ZoneId.systemDefault()
        val today = Instant.ofEpochMilli(now)
            .atZone(zone)
            .toLocalDate()
        // True when any history entry completed on today's date in the system zone; entries with a
        // null completion time never count.
        val compliance = state.history.any { item ->
            item.completedAtMillis?.let { completedAt ->
                Instant.ofEpochMilli(completedAt)
                    .atZone(zone)
                    .toLocalDate() == today
            } ?: false
        }

        return state.copy(
            wearState = wear,
            wearClockLabel = WearStateEngine.elapsedClock(now, state.sessionStartedAtMillis),
            hasWornToday = compliance,
            onTimeRemovalCount = state.history.count { it.quality == RemovalQuality.OnTime },
            overdueRemovalCount = state.history.count { it.quality == RemovalQuality.Overdue },
            cycleLabel = cycleLabel(state, now)
        )
    }

    /**
     * A null interval means a daily pair and a null start means no pair has been started. A 14-day
     * interval started 10.5 days ago leaves 3.5 days, which toDays truncates to 3, giving "3d
     * left".
     */
    private fun cycleLabel(state: AppUiState, nowMillis: Long): String {
        val intervalDays = state.replacementIntervalDays ?: return "fresh pair daily"
        val startedAt = state.lifecycleStartedAtMillis ?: return "start pair"
        val replacementAt = startedAt + TimeUnit.DAYS.toMillis(intervalDays.toLong())
        // toDays truncates toward zero, so up to a day past the replacement time still reads 0 and
        // shows "due today"; "overdue" appears only after a full day.
        val remainingDays = TimeUnit.MILLISECONDS.toDays(replacementAt - nowMillis)
        return when {
            remainingDays < 0L -> "overdue"
            remainingDays == 0L -> "due today"
            else -> "${remainingDays}d left"
        }
    }

    /**
     * Reads the code input as it stands when the intent arrives; the lookup runs in a coroutine
     * and reports through clinicLookupState.
     */
    private fun linkClinicByCode() {
        val code = _uiState.value.clinicCodeInput
        // Codes under 4 characters after trimming, such as " ab ", are rejected without a lookup.
        if (code.trim().length < 4) {
            // Updated directly, so this result is not recomputed, persisted or counted in
            // updateCount.
            _uiState.update {
                it.copy(
                    clinicLookupState = ClinicLookupState.Invalid,
                    clinicLookupMessage = "Clinic code looks too short."
                )
            }
            return
        }

        // The Checking state is set the same direct way, so it is never written to the store.
        _uiState.update {
            it.copy(
                clinicLookupState = ClinicLookupState.Checking,
                clinicLookupMessage = "Checking clinic code..."
            )
        }

        viewModelScope.launch {
            // Keeps the Checking message up for at least 350 ms before the lookup runs.
            delay(350L)
            // Unlike the two states above, the lookup's outcome goes through updateState and is
            // persisted.
            when (val result = DoctorLinkService.resolveByClinicCode(code)) {
                is DoctorLinkService.LookupResult.Matched -> updateState {
                    it.copy(
                        linkedDoctor = result.doctor,
                        clinicLookupState = ClinicLookupState.Matched,
                        clinicLookupMessage = "Linked to ${result.doctor.doctorName}. Booking stays pointed there."
                    )
                }
                DoctorLinkService.LookupResult.Invalid -> updateState {
                    it.copy(
                        clinicLookupState = ClinicLookupState.Invalid,
                        clinicLookupMessage = "Clinic code not recognized yet."
                    )
                }
                DoctorLinkService.LookupResult.Unavailable -> updateState {
                    it.copy(
                        clinicLookupState = ClinicLookupState.Unavailable,
                        clinicLookupMessage = "Couldn't reach clinic registry. Try again in a moment."
                    )
                }
            }
        }
    }

    /**
     * recompute wraps transform, so derived fields always match the new stored fields. The counter
     * is bumped after the flow update, before any persist is queued.
     */
    private fun updateState(persist: Boolean = true, transform: (AppUiState) -> AppUiState) {
        _uiState.update { current -> recompute(transform(current)) }
        updateCount++
        if (persist) {
            // Persist the latest state and reschedule notifications one at a time. Undispatched, so
            // the write takes its place in the queue before a later refresh reads the store.
            viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
                // The state is read inside the lock, so each write stores the latest state when
                // the lock is taken, which may include later updates.
                persistMutex.withLock {
                    val state = _uiState.value
                    stateStore.persist(state)
                    NotificationScheduler.reschedule(appContext, state)
                }
            }
        }
    }

    private companion object {
        /**
         * Fallback take-out time of 22:00 for labels that don't parse.
         */
        private val DEFAULT_TAKE_OUT: LocalTime = LocalTime.of(22, 0)
        private val TIME_FORMATTER = DateTimeFormatter.ofPattern("h:mm a", Locale.US)

        /**
         * Input is trimmed and uppercased first, so "9:30 pm" parses as 21:30; text that fails,
         * such as "21:30" with no AM/PM, returns the fallback.
         */
        fun String.toLocalTimeOrDefault(fallback: LocalTime): LocalTime {
            return runCatching {
                LocalTime.parse(trim().uppercase(Locale.US), TIME_FORMATTER)
            }.getOrDefault(fallback)
        }

        /**
         * Gives "Today" or "Yesterday" in the system zone; any other date, earlier or later, gets
         * a short weekday such as "Mon".
         */
        fun dayLabel(millis: Long): String {
            val date = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()
            val today = LocalDate.now(ZoneId.systemDefault())
            return when (date) {
                today -> "Today"
                today.minusDays(1) -> "Yesterday"
                else -> date.format(DateTimeFormatter.ofPattern("EEE", Locale.US))
            }
        }

        /**
         * Hours are not wrapped at 24, so 26 hours 5 minutes gives "26h 05m"; minutes are always
         * two digits.
         */
        fun durationLabel(elapsedMillis: Long): String {
            val hours = TimeUnit.MILLISECONDS.toHours(elapsedMillis)
            val minutes = TimeUnit.MILLISECONDS.toMinutes(elapsedMillis) % 60
            return String.format(Locale.US, "%dh %02dm", hours, minutes)
        }
    }
}
