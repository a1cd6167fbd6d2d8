/*
 * Saves and restores the app's UI state in a Preferences DataStore. persist writes every field of
 * an AppUiState in one edit transaction. The linked doctor is spread across several string keys,
 * and the wear history is stored as one JSON array string. restore reads a single snapshot and
 * lays the stored values over a base state the caller supplies, falling back field by field.
 * Nullable timestamps are written as 0L and turned back into null on restore. When no doctor is
 * stored, restore tries a preset doctor from a bundled asset instead.
 */
package com.milato.eyespy.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.milato.eyespy.model.AppUiState
import com.milato.eyespy.model.DailyWearSession
import com.milato.eyespy.model.DoctorContext
import com.milato.eyespy.model.HomeDestination
import com.milato.eyespy.model.RemovalQuality
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

private const val APP_STATE_DATASTORE = "eyespy_app_state"

/**
 * Declared at top level so the delegate hands out one shared DataStore for this file name per
 * process; two DataStore instances on the same file would conflict.
 */
private val Context.appStateDataStore: DataStore<Preferences> by preferencesDataStore(name = APP_STATE_DATASTORE)

class AppStateStore(
    private val context: Context,
) {
    // Reads only the current snapshot via first() rather than observing changes. An entirely empty
    // store returns baseState as is, so on first launch the preset doctor asset is not consulted
    // and the base history and home are kept.
    suspend fun restore(baseState: AppUiState): AppUiState {
        val preferences = context.appStateDataStore.data.first()
        if (preferences.asMap().isEmpty()) {
            return baseState
        }

        // Most fields keep the base value when their key is missing, but not all. selectedHome is
        // always reset to Dashboard, and clinicCodeInput falls back to "" rather than to the base.
        // linkedDoctor and history never use the base. A stored session start of 0L becomes null,
        // matching how persist writes null.
        return baseState.copy(
            hasCompletedOnboarding = preferences[Key.hasCompletedOnboarding] ?: baseState.hasCompletedOnboarding,
            displayName = preferences[Key.displayName] ?: baseState.displayName,
            lensType = preferences.enumOrDefault(Key.lensType, baseState.lensType),
            customReplacementDays = preferences[Key.customReplacementDays] ?: baseState.customReplacementDays,
            animatedWallpaperEnabled = preferences[Key.animatedWallpaperEnabled] ?: baseState.animatedWallpaperEnabled,
            wallpaperOption = preferences.enumOrDefault(Key.wallpaperOption, baseState.wallpaperOption),
            putInTimeLabel = preferences[Key.putInTimeLabel] ?: baseState.putInTimeLabel,
            takeOutTimeLabel = preferences[Key.takeOutTimeLabel] ?: baseState.takeOutTimeLabel,
            selectedHome = HomeDestination.Dashboard,
            linkedDoctor = decodeDoctorContext(preferences),
            clinicCodeInput = preferences[Key.clinicCodeInput] ?: "",
            notificationsDenied = preferences[Key.notificationsDenied] ?: baseState.notificationsDenied,
            lastExamAtMillis = preferences[Key.lastExamAt] ?: baseState.lastExamAtMillis,
            sessionStartedAtMillis = preferences[Key.sessionStartedAt]?.takeIf { it > 0L },
            lifecycleStartedAtMillis = preferences[Key.lifecycleStartedAt]?.takeIf { it > 0L },
            eveningReminderEnabled = preferences[Key.eveningReminderEnabled] ?: baseState.eveningReminderEnabled,
            overdueReminderEnabled = preferences[Key.overdueReminderEnabled] ?: baseState.overdueReminderEnabled,
            morningCheckEnabled = preferences[Key.morningCheckEnabled] ?: baseState.morningCheckEnabled,
            replacementReminderEnabled = preferences[Key.replacementReminderEnabled] ?: baseState.replacementReminderEnabled,
            nightGuardEnabled = preferences[Key.nightGuardEnabled] ?: baseState.nightGuardEnabled,
            history = decodeHistory(preferences[Key.historyJson]),
        )
    }

    // Overwrites every key on each call inside one atomic edit, so callers must pass the complete
    // state; there is no partial update. Pairs with restore: anything written here must be read
    // back there under the same key.
    suspend fun persist(state: AppUiState) {
        context.appStateDataStore.edit { preferences ->
            preferences[Key.hasCompletedOnboarding] = state.hasCompletedOnboarding
            preferences[Key.displayName] = state.displayName
            preferences[Key.lensType] = state.lensType.name
            preferences[Key.customReplacementDays] = state.customReplacementDays
            preferences[Key.animatedWallpaperEnabled] = state.animatedWallpaperEnabled
            preferences[Key.wallpaperOption] = state.wallpaperOption.name
            preferences[Key.putInTimeLabel] = state.putInTimeLabel
            preferences[Key.takeOutTimeLabel] = state.takeOutTimeLabel
            encodeDoctorContext(state.linkedDoctor, preferences)
            preferences[Key.clinicCodeInput] = state.clinicCodeInput
            preferences[Key.notificationsDenied] = state.notificationsDenied
            preferences[Key.lastExamAt] = state.lastExamAtMillis
            // Preferences cannot hold null, so an absent start time is written as 0L. restore maps
            // any value of 0 or below back to null.
            preferences[Key.sessionStartedAt] = state.sessionStartedAtMillis ?: 0L
            preferences[Key.lifecycleStartedAt] = state.lifecycleStartedAtMillis ?: 0L
            preferences[Key.eveningReminderEnabled] = state.eveningReminderEnabled
            preferences[Key.overdueReminderEnabled] = state.overdueReminderEnabled
            preferences[Key.morningCheckEnabled] = state.morningCheckEnabled
            preferences[Key.replacementReminderEnabled] = state.replacementReminderEnabled
            preferences[Key.nightGuardEnabled] = state.nightGuardEnabled
            preferences[Key.historyJson] = encodeHistory(state.history)
        }
    }

    // A null doctor clears all nine doctor keys. Without doctorCode, the next restore falls
    // through to the preset asset rather than bringing the old doctor back.
    private fun encodeDoctorContext(doctor: DoctorContext?, prefs: MutablePreferences) {
        if (doctor == null) {
            prefs.remove(Key.doctorCode)
            prefs.remove(Key.doctorClinicCode)
            prefs.remove(Key.doctorName)
            prefs.remove(Key.doctorBookingUrl)
            prefs.remove(Key.doctorLogoUrl)
            prefs.remove(Key.doctorLogoMarkUrl)
            prefs.remove(Key.doctorCompactLogoRole)
            prefs.remove(Key.doctorStatus)
            prefs.remove(Key.doctorSource)
        } else {
            prefs[Key.doctorCode] = doctor.doctorCode
            prefs[Key.doctorClinicCode] = doctor.clinicCode
            prefs[Key.doctorName] = doctor.doctorName
            prefs[Key.doctorBookingUrl] = doctor.bookingUrl
            // let ends in an assignment and so yields Unit, which is non-null; the remove after ?:
            // therefore runs only when the optional value is null. This clears a logo left over
            // from a previously linked doctor.
            doctor.logoUrl?.let { prefs[Key.doctorLogoUrl] = it } ?: prefs.remove(Key.doctorLogoUrl)
            doctor.logoMarkUrl?.let { prefs[Key.doctorLogoMarkUrl] = it } ?: prefs.remove(Key.doctorLogoMarkUrl)
            doctor.compactLogoRole?.let { prefs[Key.doctorCompactLogoRole] = it } ?: prefs.remove(Key.doctorCompactLogoRole)
            prefs[Key.doctorStatus] = doctor.status
            prefs[Key.doctorSource] = doctor.source
        }
    }

    // A stored doctorCode selects the persisted doctor. If it exists but clinic code, name or
    // booking URL is missing, the result is null and the preset is not tried. status and source
    // get defaults when their keys are absent.
    private fun decodeDoctorContext(prefs: Preferences): DoctorContext? {
        val code = prefs[Key.doctorCode]
        if (code != null) {
            return DoctorContext(
                doctorCode = code,
                clinicCode = prefs[Key.doctorClinicCode] ?: return null,
                doctorName = prefs[Key.doctorName] ?: return null,
                bookingUrl = prefs[Key.doctorBookingUrl] ?: return null,
                logoUrl = prefs[Key.doctorLogoUrl],
                logoMarkUrl = prefs[Key.doctorLogoMarkUrl],
                compactLogoRole = prefs[Key.doctorCompactLogoRole],
                status = prefs[Key.doctorStatus] ?: "released",
                source = prefs[Key.doctorSource] ?: "persisted_state",
            )
        }

        // Fall back to the bundled preset asset when no doctor is stored
        return try {
            // The asset is read again on every restore that has no stored doctor. A missing file,
            // malformed JSON or a missing required field (getString throws) makes the whole
            // fallback return null. clinicCode defaults to doctorCode. optString gives "" for
            // absent keys, which takeIf turns into null.
            val json = context.assets.open("preset_doctor.json").bufferedReader().use { it.readText() }
            val obj = JSONObject(json)
            DoctorContext(
                doctorCode = obj.getString("doctorCode"),
                clinicCode = obj.optString("clinicCode", obj.getString("doctorCode")),
                doctorName = obj.getString("doctorName"),
                bookingUrl = obj.getString("bookingUrl"),
                logoUrl = obj.optString("logoUrl").takeIf { it.isNotBlank() },
                logoMarkUrl = obj.optString("logoMarkUrl").takeIf { it.isNotBlank() },
                compactLogoRole = obj.optString("compactLogoRole").takeIf { it.isNotBlank() },
                status = obj.optString("status", "released"),
                source = "preset_asset",
            )
        } catch (_: Exception) {
            null
        }
    }

    // Keeps list order and stores quality by enum name. completedAtMillis is left out when null
    // rather than written as 0, and decodeHistory reads the missing key back as null.
    private fun encodeHistory(history: List<DailyWearSession>): String {
        val array = JSONArray()
        history.forEach { session ->
            val item = JSONObject()
            item.put("dateLabel", session.dateLabel)
            item.put("durationLabel", session.durationLabel)
            item.put("quality", session.quality.name)
            if (session.completedAtMillis != null) {
                item.put("completedAtMillis", session.completedAtMillis)
            }
            array.put(item)
        }
        return array.toString()
    }

    // Decoding is lenient: null or blank input, or JSON that fails to parse, yields an empty list
    // instead of an error. Non-object entries are skipped. Entries with an unknown quality name or
    // blank labels after trimming are dropped. For example, an entry with dateLabel " Mon ",
    // durationLabel "8h" and a valid quality but no completedAtMillis gives dateLabel "Mon" with
    // completedAtMillis null, because optLong defaults to 0 and 0 is mapped to null.
    private fun decodeHistory(raw: String?): List<DailyWearSession> {
        if (raw.isNullOrBlank()) {
            return emptyList()
        }

        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val dateLabel = item.optString("dateLabel").trim()
                    val durationLabel = item.optString("durationLabel").trim()
                    // The inner runCatching keeps one bad quality from discarding the whole list.
                    // valueOf throws for names that are not constants, including "", which
                    // optString returns when the key is missing.
                    val quality = runCatching { RemovalQuality.valueOf(item.optString("quality").trim()) }.getOrNull()
                    val completedAtMillis = item.optLong("completedAtMillis", 0L)
                    if (quality == null || dateLabel.isBlank() || durationLabel.isBlank()) {
                        continue
                    }

                    add(
                        DailyWearSession(
                            dateLabel = dateLabel,
                            durationLabel = durationLabel,
                            quality = quality,
                            completedAtMillis = completedAtMillis.takeIf { it > 0L },
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    // reified lets enumValueOf resolve T at the call site. A stored name that no longer matches
    // any constant returns default instead of throwing, and so does a missing key.
    private inline fun <reified T : Enum<T>> Preferences.enumOrDefault(
        key: Preferences.Key<String>,
        default: T,
    ): T {
        val raw = this[key] ?: return default
        return runCatching { enumValueOf<T>(raw) }.getOrDefault(default)
    }


    // These string names are the on-disk identifiers. Renaming one makes restore miss the old
    // value and use the fallback. Each name is created with a single value type, and persist and
    // restore both use the same key object.
    private object Key {
        val hasCompletedOnboarding = booleanPreferencesKey("has_completed_onboarding")
        val displayName = stringPreferencesKey("display_name")
        val lensType = stringPreferencesKey("lens_type")
        val customReplacementDays = intPreferencesKey("custom_replacement_days")
        val animatedWallpaperEnabled = booleanPreferencesKey("animated_wallpaper_enabled")
        val wallpaperOption = stringPreferencesKey("wallpaper_option")
        val putInTimeLabel = stringPreferencesKey("put_in_time_label")
        val takeOutTimeLabel = stringPreferencesKey("take_out_time_label")
        val doctorCode = stringPreferencesKey("doctor_code")
        val doctorClinicCode = stringPreferencesKey("doctor_clinic_code")
        val doctorName = stringPreferencesKey("doctor_name")
        val doctorBookingUrl = stringPreferencesKey("doctor_booking_url")
        val doctorLogoUrl = stringPreferencesKey("doctor_logo_url")
        val doctorLogoMarkUrl = stringPreferencesKey("doctor_logo_mark_url")
        val doctorCompactLogoRole = stringPreferencesKey("doctor_compact_logo_role")
        val doctorStatus = stringPreferencesKey("doctor_status")
        val doctorSource = stringPreferencesKey("doctor_source")
        val clinicCodeInput = stringPreferencesKey("clinic_code_input")
        val notificationsDenied = booleanPreferencesKey("notifications_denied")
        /**
         * Written as a plain Long with no null mapping, unlike the two start times below. restore
         * uses a stored value of 0 as is.
         */
        val lastExamAt = longPreferencesKey("last_exam_at")
        val sessionStartedAt = longPreferencesKey("session_started_at")
        val lifecycleStartedAt = longPreferencesKey("lifecycle_started_at")
        val eveningReminderEnabled = booleanPreferencesKey("evening_reminder_enabled")
        val overdueReminderEnabled = booleanPreferencesKey("overdue_reminder_enabled")
        val morningCheckEnabled = booleanPreferencesKey("morning_check_enabled")
        val replacementReminderEnabled = booleanPreferencesKey("replacement_reminder_enabled")
        val nightGuardEnabled = booleanPreferencesKey("night_guard_enabled")
        /**
         * Holds the whole history as one JSON string built by encodeHistory, so each persist
         * rewrites the full list.
         */
        val historyJson = stringPreferencesKey("history_json")
    }
}
