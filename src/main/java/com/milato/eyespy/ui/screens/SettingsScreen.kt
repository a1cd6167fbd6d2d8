/*
 * Renders a scrolling settings page from a read-only AppUiState snapshot and reports every user
 * change back through onIntent as an AppIntent, never changing state itself. Data flows one way:
 * fields are read into text fields, pills, switches and pickers; user actions send intents; the
 * updated state comes back on the next recomposition. Time labels are stored as strings: the time
 * row writes them with SettingsTimeFormat and reads them back through parseSettingsTime, which
 * falls back when the stored text does not match. The exam row converts between epoch millis and a
 * local date in the device's default zone.
 */
package com.milato.eyespy.ui.screens

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.milato.eyespy.model.AppIntent
import com.milato.eyespy.model.AppUiState
import com.milato.eyespy.model.ClinicLookupState
import com.milato.eyespy.model.HomeDestination
import com.milato.eyespy.model.LensType
import com.milato.eyespy.model.WallpaperOption
import com.milato.eyespy.ui.components.EyeSpyPrimaryButton
import com.milato.eyespy.ui.components.RemotePracticeLogo
import com.milato.eyespy.ui.components.SectionLabel
import com.milato.eyespy.ui.components.SoftCard
import com.milato.eyespy.ui.components.SoftChip
import com.milato.eyespy.ui.theme.CtaViolet
import com.milato.eyespy.ui.theme.DangerRose
import com.milato.eyespy.ui.theme.GradientDeepPurple
import com.milato.eyespy.ui.theme.InkMuted
import com.milato.eyespy.ui.theme.InkPrimary
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

/**
 * Colour for the lookup message when the clinic lookup state is Matched; the other states use
 * DangerRose or InkMuted.
 */
private val MatchedGreen = Color(0xFF33946E)
/**
 * Used both to format the picker's result and to parse it back in parseSettingsTime, so the two
 * must stay in step. Locale.US pins the AM/PM text, so hour 22, minute 5 always becomes "10:05 PM"
 * whatever the device language.
 */
private val SettingsTimeFormat = DateTimeFormatter.ofPattern("h:mm a", Locale.US)
/**
 * Day without zero padding, full English month name and four-digit year, used only to display the
 * last exam date.
 */
private val SettingsExamFormat = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.US)

/**
 * Settings screen content. Back navigates to the dashboard.
 */
@Composable
fun SettingsScreen(
    state: AppUiState,
    onIntent: (AppIntent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // System back sends the same Dashboard navigation intent as the on-screen arrow chip below, so
    // both exits behave the same.
    BackHandler { onIntent(AppIntent.Navigate(HomeDestination.Dashboard)) }
    val uriHandler = LocalUriHandler.current
    val context = LocalContext.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = 20.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SoftChip(onClick = { onIntent(AppIntent.Navigate(HomeDestination.Dashboard)) }) { Text("←") }
            Text("Settings", color = InkPrimary, fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineSmall)
        }

        // The card appears only while notifications are flagged as denied; it disappears once
        // state reports otherwise.
        if (state.notificationsDenied) {
            SoftCard(Modifier.fillMaxWidth()) {
                SectionLabel("Notifications are off")
                Text(
                    "Turn them on in Android settings so Blinky can send your reminders.",
                    color = InkMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Opens the system notification settings page for this app: EXTRA_APP_PACKAGE
                // carries this app's own package name, which picks which app's page is shown.
                EyeSpyPrimaryButton(
                    text = "Open Android settings",
                    onClick = {
                        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        context.startActivity(intent)
                    },
                )
            }
        }

        SoftCard(Modifier.fillMaxWidth()) {
            SectionLabel("Blinky and you")
            Text(
                text = blinkyGreeting(state.displayName),
                modifier = Modifier.fillMaxWidth(),
                color = InkPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            // The field's value comes from state, and each keystroke is sent as an intent. The
            // field shows only what the state holder writes back, so dropping the intent would
            // freeze the text.
            OutlinedTextField(
                value = state.displayName,
                onValueChange = { onIntent(AppIntent.SetDisplayName(it)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Your name") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
            )
            Text("Blinky uses this to greet you.", color = InkMuted, style = MaterialTheme.typography.bodySmall)
        }

        SoftCard(Modifier.fillMaxWidth()) {
            SectionLabel("Your eye care practice")
            // Copied into a local so the compiler can treat it as non-null inside the branch
            // below. This card shows the clinic-code form whenever linkedDoctor is null.
            val linkedDoctor = state.linkedDoctor
            if (linkedDoctor != null) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .size(72.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(Color.White.copy(alpha = 0.72f))
                            .border(1.dp, Color.White.copy(alpha = 0.88f), RoundedCornerShape(18.dp))
                            .padding(8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        RemotePracticeLogo(
                            doctor = linkedDoctor,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        Text(linkedDoctor.doctorName, color = InkPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        Text(
                            "Your rebooking reminder returns here.",
                            color = InkMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // The booking URL from the linked practice is handed to the platform URI handler,
                // which opens it outside this screen.
                EyeSpyPrimaryButton(
                    text = "Book with ${linkedDoctor.doctorName}",
                    onClick = { uriHandler.openUri(linkedDoctor.bookingUrl) },
                )
                // Sends ClearPractice. The card switches to the code-entry form only once state
                // comes back with linkedDoctor set to null.
                TextButton(onClick = { onIntent(AppIntent.ClearPractice) }) {
                    Text("Clear practice link", color = InkMuted)
                }
            } else {
                Text(
                    "If your practice did not auto-link, enter its clinic code.",
                    color = InkMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Input is uppercased with Locale.US before it is sent, so "ab12" becomes "AB12"
                // no matter what the device locale's case rules are. The Characters capitalization
                // option only hints the keyboard; this call is what enforces upper case.
                OutlinedTextField(
                    value = state.clinicCodeInput,
                    onValueChange = { onIntent(AppIntent.UpdateClinicCode(it.uppercase(Locale.US))) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Clinic code") },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp),
                )
                // The message colour follows the lookup state: Invalid and Unavailable show in
                // rose, Matched in green, and any other state in muted ink.
                Text(
                    state.clinicLookupMessage,
                    color = when (state.clinicLookupState) {
                        ClinicLookupState.Invalid, ClinicLookupState.Unavailable -> DangerRose
                        ClinicLookupState.Matched -> MatchedGreen
                        else -> InkMuted
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
                // Enabled only when the trimmed code has at least 4 characters and no lookup is in
                // flight. " AB1 " trims to 3 characters, so it stays disabled. While Checking, the
                // label changes and taps are blocked, which stops duplicate LinkClinicByCode
                // intents.
                EyeSpyPrimaryButton(
                    text = if (state.clinicLookupState == ClinicLookupState.Checking) "Checking..." else "Link practice",
                    enabled = state.clinicCodeInput.trim().length >= 4 && state.clinicLookupState != ClinicLookupState.Checking,
                    onClick = { onIntent(AppIntent.LinkClinicByCode) },
                )
            }
        }

        SoftCard(Modifier.fillMaxWidth()) {
            SectionLabel("Lens type")
            // FlowRow wraps the lens pills onto extra lines when they do not fit the card's width.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                LensTypeChoices(state = state, onIntent = onIntent)
            }
            // The cycle-length stepper is shown only while the Custom lens type is selected. The
            // day count stays in state for other types.
            if (state.lensType == LensType.Custom) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text("Custom cycle", color = InkPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                        Text("${state.customReplacementDays} days", color = InkMuted, style = MaterialTheme.typography.bodySmall)
                    }
                    // Decrease is clamped at 1: from 1 it sends 1 again. The clamp applies only to
                    // the value sent, not to what state already holds.
                    TextButton(onClick = {
                        onIntent(AppIntent.SetCustomReplacementDays((state.customReplacementDays - 1).coerceAtLeast(1)))
                    }) { Text("-") }
                    // Increase is capped at 90: from 90 it sends 90 again, and from 89 it sends
                    // 90.
                    TextButton(onClick = {
                        onIntent(AppIntent.SetCustomReplacementDays((state.customReplacementDays + 1).coerceAtMost(90)))
                    }) { Text("+") }
                }
            }
        }

        SoftCard(Modifier.fillMaxWidth()) {
            SectionLabel("Your daily routine")
            // Each time row sends the new label as a formatted string. The notification subtitles
            // below read these labels, so they update too.
            SettingsTimeRow(
                label = "Put lenses in",
                subtitle = "Start wear-time tracking",
                value = state.putInTimeLabel,
                onValueChange = { onIntent(AppIntent.SetPutInTimeLabel(it)) },
            )
            SettingsTimeRow(
                label = "Take lenses out",
                subtitle = "Your planned take-out time",
                value = state.takeOutTimeLabel,
                onValueChange = { onIntent(AppIntent.SetTakeOutTimeLabel(it)) },
            )
            // The exam row sends epoch millis at the start of the chosen day, not a formatted
            // string.
            SettingsExamRow(
                lastExamAtMillis = state.lastExamAtMillis,
                onValueChange = { onIntent(AppIntent.SetLastExamAt(it)) },
            )
            Text(
                "Roughly is fine - Blinky uses this date for your rebooking reminder.",
                color = InkMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        SoftCard(Modifier.fillMaxWidth()) {
            SectionLabel("Your safe space")
            // Horizontal scrolling keeps all wallpaper pills on one line however many options
            // exist, instead of wrapping like the lens pills.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // One pill per WallpaperOption entry, in declaration order. A pill is marked
                // selected by equality with the state's option.
                WallpaperOption.entries.forEach { option ->
                    SettingsChoicePill(option.title, option == state.wallpaperOption) {
                        onIntent(AppIntent.SelectWallpaper(option))
                    }
                }
            }
            ToggleRow(
                label = "Live background",
                subtitle = if (state.animatedWallpaperEnabled) "Your selected world moves." else "Your selected world stays still.",
                checked = state.animatedWallpaperEnabled,
                onCheckedChange = { onIntent(AppIntent.SetWallpaperMotionEnabled(it)) },
            )
        }

        SoftCard(Modifier.fillMaxWidth()) {
            SectionLabel("Notifications")
            // The subtitles in this card embed the current time labels, so changing a time above
            // rewrites their text on the next recomposition.
            ToggleRow(
                label = "Evening reminder",
                subtitle = "One nudge about an hour before ${state.takeOutTimeLabel}, while your lenses are marked in.",
                checked = state.eveningReminderEnabled,
                onCheckedChange = { onIntent(AppIntent.SetEveningReminder(it)) },
            )
            ToggleRow(
                label = "Overdue follow-up",
                subtitle = "One follow-up 30 minutes after ${state.takeOutTimeLabel}, while your lenses are still marked in.",
                checked = state.overdueReminderEnabled,
                onCheckedChange = { onIntent(AppIntent.SetOverdueReminder(it)) },
            )
            ToggleRow(
                label = "Night Guard",
                subtitle = "Adds up to two extra follow-up nudges while your lenses are still marked in.",
                checked = state.nightGuardEnabled,
                onCheckedChange = { onIntent(AppIntent.SetNightGuard(it)) },
            )
            ToggleRow(
                label = "Morning check",
                subtitle = "A daily put-in nudge at ${state.putInTimeLabel}.",
                checked = state.morningCheckEnabled,
                onCheckedChange = { onIntent(AppIntent.SetMorningCheck(it)) },
            )
            // Computed once here and passed as the subtitle. It reads the same
            // replacementIntervalDays that controls the switch below.
            val replacementBody = replacementReminderBody(state)
            // With no interval, the switch is disabled and shown off even if
            // replacementReminderEnabled is true. The stored flag itself is left untouched.
            ToggleRow(
                label = "Replacement reminder",
                subtitle = replacementBody,
                checked = state.replacementReminderEnabled && state.replacementIntervalDays != null,
                enabled = state.replacementIntervalDays != null,
                onCheckedChange = { onIntent(AppIntent.SetReplacementReminder(it)) },
            )
        }
    }
}

/**
 * Shows the stored label as a button. A tap parses the label into the picker's starting hour and
 * minute. The picker runs in 12-hour mode (the false argument), and its result is formatted back,
 * e.g. hour 7, minute 5 gives "7:05 AM". Nothing is sent if the dialog is dismissed.
 */
@Composable
private fun SettingsTimeRow(
    label: String,
    subtitle: String,
    value: String,
    onValueChange: (String) -> Unit,
) {
    val context = LocalContext.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(label, color = InkPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            Text(subtitle, color = InkMuted, style = MaterialTheme.typography.bodySmall)
        }
        TextButton(
            onClick = {
                val current = parseSettingsTime(value)
                TimePickerDialog(
                    context,
                    { _, hour, minute ->
                        onValueChange(LocalTime.of(hour, minute).format(SettingsTimeFormat))
                    },
                    current.hour,
                    current.minute,
                    false,
                ).show()
            },
        ) {
            Text(value, color = GradientDeepPurple, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Converts the stored millis to a local date in the system zone for display and as the picker's
 * start. DatePickerDialog uses 0-based months, hence the -1 going in and the +1 coming out. The
 * chosen day is sent as the millis of its midnight in the same zone.
 */
@Composable
private fun SettingsExamRow(
    lastExamAtMillis: Long,
    onValueChange: (Long) -> Unit,
) {
    val context = LocalContext.current
    // The zone is captured once while this row stays in composition, so a device zone change while
    // it is shown is not picked up.
    val zone = remember { ZoneId.systemDefault() }
    // Recomputed only when the millis or the zone change, not on every recomposition.
    val examDate = remember(lastExamAtMillis, zone) {
        Instant.ofEpochMilli(lastExamAtMillis).atZone(zone).toLocalDate()
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "Last eye exam",
            color = InkPrimary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
        // The picker is limited to the range from three years before today up to today, both
        // measured at midnight in the captured zone. If the stored date lies outside that range,
        // the picker clamps it.
        TextButton(
            onClick = {
                val today = LocalDate.now(zone)
                val dialog = DatePickerDialog(
                    context,
                    { _, year, month, day ->
                        onValueChange(LocalDate.of(year, month + 1, day).atStartOfDay(zone).toInstant().toEpochMilli())
                    },
                    examDate.year,
                    examDate.monthValue - 1,
                    examDate.dayOfMonth,
                )
                dialog.datePicker.minDate = today.minusYears(3).atStartOfDay(zone).toInstant().toEpochMilli()
                dialog.datePicker.maxDate = today.atStartOfDay(zone).toInstant().toEpochMilli()
                dialog.show()
            },
        ) {
            Text(examDate.format(SettingsExamFormat), color = GradientDeepPurple, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Declared on FlowRowScope, so it can only be called inside a FlowRow; it emits one pill per
 * LensType entry. remember, keyed on onIntent and the lens type, keeps the same click lambda
 * across recompositions as long as both keys are unchanged.
 */
@Composable
private fun FlowRowScope.LensTypeChoices(
    state: AppUiState,
    onIntent: (AppIntent) -> Unit,
) {
    LensType.entries.forEach { lensType ->
        SettingsChoicePill(
            label = lensType.title,
            selected = state.lensType == lensType,
            onClick = remember(onIntent, lensType) { { onIntent(AppIntent.SelectLensType(lensType)) } },
        )
    }
}

/**
 * A clickable, circle-clipped pill. Selection changes the background, border, icon, tint and font
 * weight together. Clipping comes before clickable, so the touch ripple stays inside the rounded
 * shape.
 */
@Composable
private fun SettingsChoicePill(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(if (selected) GradientDeepPurple.copy(alpha = 0.18f) else Color.White.copy(alpha = 0.16f))
            .border(
                width = 1.dp,
                color = if (selected) {
                    GradientDeepPurple.copy(alpha = 0.55f)
                } else {
                    Color.White.copy(alpha = 0.30f)
                },
                shape = CircleShape,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is null because the label text next to the icon already carries the
        // meaning.
        Icon(
            imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (selected) GradientDeepPurple else InkMuted,
        )
        Text(
            label,
            color = if (selected) GradientDeepPurple else InkMuted,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        )
    }
}

/**
 * A label and subtitle beside a Switch. checked is supplied by the caller, so the switch moves
 * only when state changes. When enabled is false, the label is muted and the switch ignores taps.
 */
@Composable
private fun ToggleRow(
    label: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(label, color = if (enabled) InkPrimary else InkMuted, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, color = InkMuted, style = MaterialTheme.typography.bodySmall)
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = CtaViolet,
            ),
        )
    }
}

/**
 * Trims the name first. An empty name or exactly "Friend" gets the generic greeting; otherwise the
 * trimmed name is appended. The comparison is case-sensitive, so "friend" gets a personal
 * greeting.
 */
private fun blinkyGreeting(displayName: String): String {
    val name = displayName.trim()
    return if (name.isEmpty() || name == "Friend") {
        "Blinky says hi"
    } else {
        "Blinky says hi, $name"
    }
}

/**
 * The text depends only on whether an interval exists; an interval of 14 gives "...its 14-day
 * cycle ends."
 */
private fun replacementReminderBody(state: AppUiState): String {
    val interval = state.replacementIntervalDays
    return when {
        interval != null -> "Once you start a pair, Blinky nudges you when its ${interval}-day cycle ends."
        else -> "Daily lenses do not use a pair-cycle alert."
    }
}

/**
 * Tries three steps in order. First it uppercases the text and parses it with the 12-hour pattern,
 * which is case-sensitive, so "7:05 pm" becomes "7:05 PM" and parses as 19:05. Next it tries ISO
 * form such as "19:05". If both fail, it uses a fixed default.
 */
private fun parseSettingsTime(value: String): LocalTime =
    try {
        LocalTime.parse(value.uppercase(Locale.US), SettingsTimeFormat)
    } catch (_: DateTimeParseException) {
        try {
            LocalTime.parse(value)
        } catch (_: DateTimeParseException) {
            // The fallback only sets the picker's starting time; nothing is written to state until
            // the user confirms a time.
            LocalTime.of(22, 0)
        }
    }
