/*
 * Defines, as one sealed type, the closed set of actions that can be expressed; data classes carry
 * each action's payload, and data objects stand for actions that need none.
 */
package com.milato.eyespy.model

/**
 * Because the interface is sealed, a `when` over AppIntent that covers every subtype needs no else
 * branch, and adding a subtype makes each such `when` fail to compile until it handles the new
 * case.
 */
sealed interface AppIntent {
    data class Navigate(val destination: HomeDestination) : AppIntent
    /**
     * A data object is a single instance, and its toString prints just its name.
     */
    data object CompleteOnboarding : AppIntent
    data class SetDisplayName(val value: String) : AppIntent
    data class SelectLensType(val lensType: LensType) : AppIntent
    data class SelectWallpaper(val wallpaper: WallpaperOption) : AppIntent
    data class SetWallpaperMotionEnabled(val enabled: Boolean) : AppIntent
    data object StartOrReplacePair : AppIntent
    data object ToggleSession : AppIntent
    data object FinishLaunch : AppIntent
    data object Tick : AppIntent
    data class SetNightGuard(val enabled: Boolean) : AppIntent
    /**
     * Nothing here limits days, so zero or negative values can still be constructed.
     */
    data class SetCustomReplacementDays(val days: Int) : AppIntent
    data object SnoozeNightGuard : AppIntent
    data class SetPutInTimeLabel(val value: String) : AppIntent
    data class SetTakeOutTimeLabel(val value: String) : AppIntent
    data class SetMorningCheck(val enabled: Boolean) : AppIntent
    data class SetEveningReminder(val enabled: Boolean) : AppIntent
    data class SetReplacementReminder(val enabled: Boolean) : AppIntent
    data class SetOverdueReminder(val enabled: Boolean) : AppIntent
    data class SetNotificationPermissionResult(val granted: Boolean) : AppIntent
    data class UpdateClinicCode(val value: String) : AppIntent
    data object LinkClinicByCode : AppIntent
    data object ClearPractice : AppIntent
    data class SetLastExamAt(val valueMillis: Long) : AppIntent
}
