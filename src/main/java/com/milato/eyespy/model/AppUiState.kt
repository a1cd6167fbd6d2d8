/*
 * Holds the app's whole screen state as one immutable data class whose defaults describe a fresh
 * install before onboarding. The getters below derive their values from the stored fields, so each
 * copy made with changed fields reports values that match it.
 */
package com.milato.eyespy.model

/**
 * Default arguments are evaluated on each construction, so lastExamAtMillis takes the clock time
 * at the moment a default instance is built.
 */
data class AppUiState(
    val isLaunching: Boolean = true,
    val hasCompletedOnboarding: Boolean = false,
    val selectedPet: PetType = PetType.Blinky,
    val displayName: String = "Friend",
    val lensType: LensType = LensType.Monthly,
    val customReplacementDays: Int = 21,
    val animatedWallpaperEnabled: Boolean = true,
    val wallpaperOption: WallpaperOption = WallpaperOption.LensPlanet,
    val putInTimeLabel: String = "7:30 AM",
    val takeOutTimeLabel: String = "10:00 PM",
    val selectedHome: HomeDestination = HomeDestination.Dashboard,
    val linkedDoctor: DoctorContext? = null,
    val clinicCodeInput: String = "",
    val clinicLookupState: ClinicLookupState = ClinicLookupState.Idle,
    val clinicLookupMessage: String = "If your doctor gave you a code, drop it here.",
    // True while notifications can't be posted: the permission was refused or skipped.
    val notificationsDenied: Boolean = false,
    val lastExamAtMillis: Long = System.currentTimeMillis(),
    val wearState: WearState = WearState.Out,
    val sessionStartedAtMillis: Long? = null,
    val wearClockLabel: String = "00:00:00",
    val hasWornToday: Boolean = false,
    val onTimeRemovalCount: Int = 0,
    val overdueRemovalCount: Int = 0,
    val cycleLabel: String = "start pair",
    val lifecycleStartedAtMillis: Long? = null,
    val eveningReminderEnabled: Boolean = true,
    val overdueReminderEnabled: Boolean = true,
    val morningCheckEnabled: Boolean = false,
    val replacementReminderEnabled: Boolean = true,
    val nightGuardEnabled: Boolean = true,
    val history: List<DailyWearSession> = emptyList(),
) {
    val isDoctorLinked: Boolean
        get() = linkedDoctor != null

    // Custom lenses use the user's own day count; every other lens type supplies its interval,
    // which may be null.
    val replacementIntervalDays: Int?
        get() = when (lensType) {
            // Clamping keeps the interval positive: 0 or -5 becomes 1, while 21 stays 21.
            LensType.Custom -> customReplacementDays.coerceAtLeast(1)
            else -> lensType.defaultReplacementIntervalDays
        }

    // A count of 3 yields "3 on-time removals"; 0 shows the starter prompt.
    val safetyHeadline: String
        get() = if (onTimeRemovalCount == 0) "Start your first on-time night" else "$onTimeRemovalCount on-time removals"
}
