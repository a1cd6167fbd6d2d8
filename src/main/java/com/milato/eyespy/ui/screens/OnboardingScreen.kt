/*
 * Runs a five-step first-run setup flow. A saved step index picks the header text, the step body
 * and the bottom button. Choices made in the step bodies go upward as AppIntent values, and each
 * body then shows whatever AppUiState reports back. Only three values live here, all in saveable
 * state: the step index, the name draft and the clinic-code toggle. The Welcome action sends the
 * trimmed name and opens Routine, and the Notifications step checks or requests
 * POST_NOTIFICATIONS, then goes to World. World's button sends CompleteOnboarding, and the
 * progress rail can jump back to earlier steps but never forward.
 */
package com.milato.eyespy.ui.screens

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.milato.eyespy.R
import com.milato.eyespy.model.AppIntent
import com.milato.eyespy.model.AppUiState
import com.milato.eyespy.model.ClinicLookupState
import com.milato.eyespy.model.LensType
import com.milato.eyespy.model.PetType
import com.milato.eyespy.model.WallpaperOption
import com.milato.eyespy.ui.components.BrandWordmark
import com.milato.eyespy.ui.components.EyeSpyBackdrop
import com.milato.eyespy.ui.components.EyeSpyPrimaryButton
import com.milato.eyespy.ui.components.SoftCard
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
 * Top-level onboarding composable. It owns the step state, builds the two shared button actions
 * and lays out a scrollable column: wordmark, progress rail, step header, step body, then the
 * button row for the current step.
 */
@Composable
fun OnboardingScreen(
    state: AppUiState,
    onIntent: (AppIntent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the current step across rotation and process recreation. The step
    // jumps below use ordinals, so they depend on the declaration order of OnboardingStep.
    // The holders themselves are handed to the welcome and notification actions below, so each
    // action reads their current values when it runs.
    val stepIndexHolder = rememberSaveable { mutableIntStateOf(0) }
    // Delegated view of the same holder the action classes write to. A step change made here, in
    // the permission callback or inside an action lands in one state and triggers one
    // recomposition.
    var stepIndex by stepIndexHolder
    // "Friend" is the placeholder name, so the field starts empty in that case.
    val nameDraftHolder = rememberSaveable { mutableStateOf(state.displayName.takeUnless { it == "Friend" }.orEmpty()) }
    var nameDraft by nameDraftHolder
    // Starts hidden and is read only by the Notifications step. It survives rotation together with
    // the step index.
    var showClinicCodeEntry by rememberSaveable { mutableStateOf(false) }
    // Every writer keeps the index within 0..4. Fixed jumps use ordinals, the rail only selects
    // lower indices, and the +1 path only runs on Routine (1) and Protection (2), so the highest
    // it reaches is Notifications (3).
    val step = OnboardingStep.entries[stepIndex]
    val focusManager = LocalFocusManager.current
    val context = LocalContext.current

    // Whatever the user answers in the system dialog, the result is forwarded and the flow moves
    // to World. A denial records false and onboarding continues.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        onIntent(AppIntent.SetNotificationPermissionResult(granted))
        stepIndex = OnboardingStep.World.ordinal
    }

    // The same action instance serves both the keyboard Go key on the name field and the Welcome
    // primary button, so both paths apply the same trim, empty check and step change.
    val advanceFromWelcomeAction = AdvanceFromWelcomeAction(onIntent, focusManager, nameDraftHolder, stepIndexHolder)
    // Used only by the Notifications primary button. Its launcher is the one registered above, so
    // a system-dialog answer comes back through the callback at the top of this function.
    val requestNotificationsAction =
        RequestNotificationsAction(context, onIntent, notificationPermissionLauncher, stepIndexHolder)

    EyeSpyBackdrop(
        modifier = modifier,
        option = state.wallpaperOption,
        motionEnabled = state.animatedWallpaperEnabled,
    ) {
        // The inset and IME paddings come before verticalScroll, so the scrollable area sits
        // inside the system bars and shrinks while the keyboard is open. This lets the name field
        // be scrolled into view above the keyboard.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BrandWordmark()

            Text(
                text = "your eyes deserve a detective.",
                color = InkMuted,
                style = MaterialTheme.typography.bodyMedium,
            )

            // The rail writes the step index directly. It enables taps only on earlier segments,
            // so this lambda never receives a forward index.
            ProgressRail(
                currentStepIndex = stepIndex,
                onStepSelected = { selected -> stepIndex = selected },
            )

            // The index is shown one-based: index 2 (Protection) reads "Step 3 of 5".
            Text(
                text = "Step ${stepIndex + 1} of ${OnboardingStep.entries.size}",
                color = InkMuted,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )

            Text(
                text = step.title,
                color = InkPrimary,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall,
            )

            Text(
                text = step.subtitle,
                modifier = Modifier.fillMaxWidth(),
                color = InkMuted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )

            // Each step gets exactly one body. Only Welcome and Notifications receive local state;
            // the other bodies read AppUiState and report changes through onIntent.
            when (step) {
                OnboardingStep.Welcome -> WelcomeStep(
                    state = state,
                    name = nameDraft,
                    onNameChange = { nameDraft = it },
                    onKeyboardGo = advanceFromWelcomeAction,
                )

                OnboardingStep.Routine -> RoutineStep(
                    state = state,
                    onIntent = onIntent,
                )

                OnboardingStep.Protection -> ProtectionStep(
                    state = state,
                    onIntent = onIntent,
                )

                // Toggling flips the local flag, so the clinic code field opens or closes without
                // sending anything upward.
                OnboardingStep.Notifications -> NotificationsStep(
                    state = state,
                    showClinicCodeEntry = showClinicCodeEntry,
                    onToggleClinicCode = { showClinicCodeEntry = !showClinicCodeEntry },
                    onIntent = onIntent,
                )

                OnboardingStep.World -> WorldStep(
                    state = state,
                    onIntent = onIntent,
                )
            }

            // Notifications has its own pair of buttons instead of the generic one. Both leave the
            // step by jumping straight to World rather than by adding one.
            if (step == OnboardingStep.Notifications) {
                EyeSpyPrimaryButton(
                    text = step.buttonTitle,
                    onClick = requestNotificationsAction,
                )
                // Reports a denied result without opening the system dialog, then moves on exactly
                // as a real denial would.
                TextButton(
                    onClick = {
                        onIntent(AppIntent.SetNotificationPermissionResult(false))
                        stepIndex = OnboardingStep.World.ordinal
                    },
                ) {
                    Text("Skip notifications for now")
                }
            } else {
                // Only Welcome is gated: a blank or whitespace-only draft such as "  " disables
                // the button. This matches the early return in advanceFromWelcome.
                EyeSpyPrimaryButton(
                    text = step.buttonTitle,
                    enabled = step != OnboardingStep.Welcome || nameDraft.trim().isNotEmpty(),
                    onClick = when (step) {
                        OnboardingStep.Welcome -> advanceFromWelcomeAction
                        OnboardingStep.World -> {
                            { onIntent(AppIntent.CompleteOnboarding) }
                        }
                        else -> {
                            { stepIndex += 1 }
                        }
                    },
                )
            }

            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

/**
 * Function-typed wrapper that holds the state holders rather than their values. When invoked, it
 * reads the draft as it is at that moment, not as it was when the wrapper was built.
 */
private class AdvanceFromWelcomeAction(
    private val onIntent: (AppIntent) -> Unit,
    private val focusManager: FocusManager,
    private val nameDraft: MutableState<String>,
    private val stepIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() = advanceFromWelcome(
        onIntent = onIntent,
        focusManager = focusManager,
        nameDraft = nameDraft,
        stepIndex = stepIndex,
    )
}

/**
 * Does nothing when the trimmed draft is empty: no intent is sent, focus stays and the step is
 * unchanged. Otherwise it sends the trimmed name, clears focus and opens Routine. For example, "
 * Ana " is sent as "Ana".
 */
private fun advanceFromWelcome(
    onIntent: (AppIntent) -> Unit,
    focusManager: FocusManager,
    nameDraft: MutableState<String>,
    stepIndex: MutableIntState,
) {
    val trimmedName = nameDraft.value.trim()
    if (trimmedName.isEmpty()) return
    onIntent(AppIntent.SetDisplayName(trimmedName))
    // Focus leaves the name field before the step change removes that field from the composition.
    focusManager.clearFocus()
    stepIndex.intValue = OnboardingStep.Routine.ordinal
}

/**
 * Function-typed wrapper for the Notifications primary button. It carries the context, launcher
 * and step holder so the permission check runs against current values on each tap.
 */
private class RequestNotificationsAction(
    private val context: Context,
    private val onIntent: (AppIntent) -> Unit,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val stepIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() = requestNotifications(
        context = context,
        onIntent = onIntent,
        notificationPermissionLauncher = notificationPermissionLauncher,
        stepIndex = stepIndex,
    )
}

private fun requestNotifications(
    context: Context,
    onIntent: (AppIntent) -> Unit,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    stepIndex: MutableIntState,
) {
    // Below API 33 there is no runtime POST_NOTIFICATIONS permission, so the check counts as
    // granted. On 33 and above it asks the context for the current grant.
    val hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED
    // When the permission is already held, the dialog is skipped and the step moves here.
    // Otherwise only the launch happens, and the step change waits for the launcher callback in
    // OnboardingScreen.
    if (hasPermission) {
        onIntent(AppIntent.SetNotificationPermissionResult(true))
        stepIndex.intValue = OnboardingStep.World.ordinal
    } else {
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

/**
 * Draws one segment per OnboardingStep. Segments up to and including the current one are filled.
 * Only segments before it react to taps; with current index 3, segments 0 to 3 are filled and 0 to
 * 2 are tappable.
 */
@Composable
private fun ProgressRail(
    currentStepIndex: Int,
    onStepSelected: (Int) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OnboardingStep.entries.forEachIndexed { index, _ ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(24.dp)
                    .clickable(
                        enabled = index < currentStepIndex,
                        onClick = { onStepSelected(index) },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                        .clip(CircleShape)
                        .background(
                            if (index <= currentStepIndex) {
                                GradientDeepPurple
                            } else {
                                Color.White.copy(alpha = 0.38f)
                            },
                        ),
                )
            }
        }
    }
}

/**
 * Stateless name-entry body: the text and its changes belong to the parent. The Go key runs the
 * same action as the primary button, so Go on a blank field does nothing.
 */
@Composable
private fun WelcomeStep(
    state: AppUiState,
    name: String,
    onNameChange: (String) -> Unit,
    onKeyboardGo: () -> Unit,
) {
    SoftCard(modifier = Modifier.fillMaxWidth()) {
        // The linked-practice banner appears only when state.linkedDoctor is non-null; otherwise
        // the card starts with the tagline.
        state.linkedDoctor?.let { doctor ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White.copy(alpha = 0.22f))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    text = "Linked with ${doctor.doctorName}",
                    color = InkPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = "Your rebooking reminder will point back to this practice.",
                    color = InkMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        Text(
            text = "your eyes survive everything.\n" +
                "your lenses need someone watching.",
            modifier = Modifier.fillMaxWidth(),
            color = InkMuted,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )

        Image(
            painter = painterResource(id = R.drawable.pet_blinky),
            contentDescription = "Blinky, your lens detective",
            modifier = Modifier
                .fillMaxWidth()
                .height(164.dp),
            contentScale = ContentScale.Fit,
        )
        // Locale.US keeps the uppercase label independent of the device language, for example
        // Turkish dotted and dotless i.
        Text(
            text = PetType.Blinky.personalityLabel.uppercase(Locale.US),
            modifier = Modifier.fillMaxWidth(),
            color = GradientDeepPurple,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelMedium,
        )

        Text(
            text = "what should i call you?",
            color = InkMuted,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
        // Single line with ImeAction.Go, so the keyboard shows a Go key instead of inserting
        // newlines. The Go key is wired to onKeyboardGo.
        OutlinedTextField(
            value = name,
            onValueChange = onNameChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Your name") },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                imeAction = ImeAction.Go,
            ),
            keyboardActions = KeyboardActions(onGo = { onKeyboardGo() }),
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
        )
    }
}

/**
 * Routine body. Every value shown is read from AppUiState, and every change is sent as an intent;
 * nothing is stored locally.
 */
@Composable
private fun RoutineStep(
    state: AppUiState,
    onIntent: (AppIntent) -> Unit,
) {
    SoftCard(modifier = Modifier.fillMaxWidth()) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            RoutineLensTypePills(state = state, onIntent = onIntent)
        }

        // The day-count stepper appears only for the Custom lens type; other lens types show no
        // cycle length here.
        if (state.lensType == LensType.Custom) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Replacement cycle: ${state.customReplacementDays} days",
                    modifier = Modifier.weight(1f),
                    color = InkPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Each tap sends a clamped value computed from the count currently shown. At 1,
                // minus sends 1 again; at 90, plus sends 90 again. The range stays within 1..90 as
                // far as these buttons go.
                TextButton(onClick = {
                    onIntent(AppIntent.SetCustomReplacementDays(
                        (state.customReplacementDays - 1).coerceAtLeast(1),
                    ))
                }) {
                    Text("-")
                }
                TextButton(onClick = {
                    onIntent(AppIntent.SetCustomReplacementDays(
                        (state.customReplacementDays + 1).coerceAtMost(90),
                    ))
                }) {
                    Text("+")
                }
            }
        }

        // Tapping the time opens a picker seeded from this label. The chosen time comes back
        // formatted as "h:mm a".
        TimeSettingRow(
            title = "Put lenses in",
            subtitle = "Start wear-time tracking",
            value = state.putInTimeLabel,
            onValueChange = { onIntent(AppIntent.SetPutInTimeLabel(it)) },
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = "Remind me to put them in",
                    color = InkPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = "A gentle morning nudge at your put-in time.",
                    color = InkMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Sends the new checked value. The switch shows whatever state.morningCheckEnabled
            // holds after the intent is handled.
            Switch(
                checked = state.morningCheckEnabled,
                onCheckedChange = { onIntent(AppIntent.SetMorningCheck(it)) },
            )
        }

        TimeSettingRow(
            title = "Take lenses out",
            subtitle = "When evening reminders begin",
            value = state.takeOutTimeLabel,
            onValueChange = { onIntent(AppIntent.SetTakeOutTimeLabel(it)) },
        )

        // Receives epoch milliseconds pinned to the 15th of the chosen month at local midnight.
        LastExamSetting(
            lastExamAtMillis = state.lastExamAtMillis,
            onDateChange = { onIntent(AppIntent.SetLastExamAt(it)) },
        )

        Text(
            text = "Nothing here is permanent. You can tweak lens type, " +
                "times, and exam date later in Settings.",
            color = InkMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * One pill per LensType, in declaration order. remember keyed on onIntent and lensType keeps each
 * click lambda stable across recompositions while those stay the same. The FlowRowScope receiver
 * means it can only be called inside a FlowRow, which wraps the pills onto new lines.
 */
@Composable
private fun FlowRowScope.RoutineLensTypePills(
    state: AppUiState,
    onIntent: (AppIntent) -> Unit,
) {
    LensType.entries.forEach { lensType ->
        ChoicePill(
            text = lensType.title,
            selected = state.lensType == lensType,
            onClick = remember(onIntent, lensType) { { onIntent(AppIntent.SelectLensType(lensType)) } },
        )
    }
}

/**
 * Shows a title and the current time label. A tap parses the label to seed a 12-hour
 * TimePickerDialog, and the picked time is formatted back with TimeLabelFormat. For example, hour
 * 22 and minute 5 become "10:05 PM".
 */
@Composable
private fun TimeSettingRow(
    title: String,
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
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = title,
                color = InkPrimary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = subtitle,
                color = InkMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // A new dialog is built on every tap, using the context of this composition. The false
        // argument selects the 12-hour clock view.
        TextButton(onClick = {
            val time = parseTimeLabel(value)
            TimePickerDialog(
                context,
                { _, hour, minute ->
                    onValueChange(LocalTime.of(hour, minute).format(TimeLabelFormat))
                },
                time.hour,
                time.minute,
                false,
            ).show()
        }) {
            Text(value, color = GradientDeepPurple, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Shows the last exam as month and year, and opens a date picker limited to the past three years
 * up to today.
 */
@Composable
private fun LastExamSetting(
    lastExamAtMillis: Long,
    onDateChange: (Long) -> Unit,
) {
    val context = LocalContext.current
    // The device zone is read once and reused while this setting stays composed. The same zone
    // converts in both directions, so the displayed month matches the stored instant.
    val zone = remember { ZoneId.systemDefault() }
    // Recomputed only when the stored millis or the zone change. Millis for local midnight on the
    // 15th map back to the 15th of that same month.
    val date = remember(lastExamAtMillis, zone) {
        Instant.ofEpochMilli(lastExamAtMillis).atZone(zone).toLocalDate()
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = "When was your last eye exam?",
            color = InkPrimary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = "Roughly is fine - it's how Blinky times your rebooking reminder.",
            color = InkMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        // DatePickerDialog months are zero-based, hence the -1 going in and the +1 coming out.
        // Picker month 2 becomes month 3.
        TextButton(onClick = {
            DatePickerDialog(
                context,
                { _, year, month, _ ->
                    // Only the month is kept; the day is pinned to mid-month.
                    onDateChange(
                        LocalDate
                            .of(year, month + 1, 15)
                            .atStartOfDay(zone)
                            .toInstant()
                            .toEpochMilli(),
                    )
                },
                date.year,
                date.monthValue - 1,
                date.dayOfMonth,
            ).also { dialog ->
                val today = LocalDate.now(zone)
                // Both limits are local midnights: the earliest is the same calendar day three
                // years back, the latest is today. Future exam dates cannot be picked.
                dialog.datePicker.minDate = today
                    .minusYears(3)
                    .atStartOfDay(zone)
                    .toInstant()
                    .toEpochMilli()
                dialog.datePicker.maxDate = today
                    .atStartOfDay(zone)
                    .toInstant()
                    .toEpochMilli()
            }.show()
        }) {
            // Only the full month name and the four-digit year are shown, so the pinned day never
            // appears.
            Text(date.format(ExamLabelFormat), color = GradientDeepPurple, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Tries the 12-hour label format first, then ISO form such as "22:30", and falls back to 22:00
 * when neither parses. The input is uppercased because ofPattern formatters parse
 * case-sensitively, so "10:30 pm" would not match "PM" otherwise.
 */
private fun parseTimeLabel(value: String): LocalTime =
    try {
        LocalTime.parse(value.uppercase(Locale.US), TimeLabelFormat)
    } catch (e: DateTimeParseException) {
        try {
            LocalTime.parse(value)
        } catch (e: DateTimeParseException) {
            // The same 22:00 fallback applies to both time rows, including the put-in time.
            LocalTime.of(22, 0)
        }
    }

/**
 * Both choices are driven by the single nightGuardEnabled flag. Exactly one of them is shown as
 * selected at any time.
 */
@Composable
private fun ProtectionStep(
    state: AppUiState,
    onIntent: (AppIntent) -> Unit,
) {
    SoftCard(modifier = Modifier.fillMaxWidth()) {
        ReminderChoice(
            title = "Standard reminders",
            subtitle = "One reminder before take-out, one follow-up after.",
            selected = !state.nightGuardEnabled,
            onClick = { onIntent(AppIntent.SetNightGuard(false)) },
        )
        ReminderChoice(
            title = "Night Guard",
            subtitle = "Adds follow-up nudges while your lenses are still marked in.",
            selected = state.nightGuardEnabled,
            onClick = { onIntent(AppIntent.SetNightGuard(true)) },
        )
        Text(
            text = "if one reminder slips past, night guard gives you another chance to notice.",
            color = InkMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            text = "Choose what fits your routine." +
                "\nYou can switch modes later in Settings.",
            color = InkMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The whole row is the touch target. Selection changes the fill alpha, border width and colour,
 * and icon. The icon's content description states the selection for screen readers.
 */
@Composable
private fun ReminderChoice(
    title: String,
    subtitle: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Color.White.copy(alpha = if (selected) 0.30f else 0.17f))
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) GradientDeepPurple.copy(alpha = 0.62f) else Color.White.copy(alpha = 0.34f),
                shape = shape,
            )
            .clickable(onClick = onClick)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = title,
                color = InkPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = subtitle,
                color = InkMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Icon(
            imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
            contentDescription = if (selected) "Selected" else "Not selected",
            tint = if (selected) GradientDeepPurple else InkMuted,
        )
    }
}

/**
 * When a doctor is linked, shows the link. Otherwise offers a collapsible clinic-code entry.
 * Neither path changes the step; the buttons below this body handle that.
 */
@Composable
private fun NotificationsStep(
    state: AppUiState,
    showClinicCodeEntry: Boolean,
    onToggleClinicCode: () -> Unit,
    onIntent: (AppIntent) -> Unit,
) {
    SoftCard(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = "One tap and ${PetType.Blinky.displayName}'s on the case.",
            color = InkPrimary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(
            text = "Your lens-out reminders, replacement nudges, and the " +
                "heads-up when it's time to rebook all arrive as notifications. " +
                "That's how ${PetType.Blinky.displayName} helps.",
            color = InkMuted,
            style = MaterialTheme.typography.bodySmall,
        )

        // The let block ends with a Text call, which returns Unit, so the run branch runs only
        // when linkedDoctor is null.
        state.linkedDoctor?.let { doctor ->
            Text(
                text = "Linked to ${doctor.doctorName}",
                color = GradientDeepPurple,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = "Your rebooking reminder will point back to this practice.",
                color = InkMuted,
                style = MaterialTheme.typography.labelSmall,
            )
        } ?: run {
            TextButton(onClick = onToggleClinicCode) {
                OnboardingClinicCodeLabel(showClinicCodeEntry)
            }
            if (showClinicCodeEntry) {
                // Once linking succeeds and linkedDoctor becomes non-null, the let branch replaces
                // this entry form on the next recomposition.
                OutlinedTextField(
                    value = state.clinicCodeInput,
                    onValueChange = { onIntent(AppIntent.UpdateClinicCode(it.uppercase(Locale.US))) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Clinic code") },
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp),
                )
                // Invalid and Unavailable show the message in DangerRose, Matched shows it in
                // green, and every other state uses the muted ink.
                val clinicStateColor = when (state.clinicLookupState) {
                    ClinicLookupState.Invalid, ClinicLookupState.Unavailable -> DangerRose
                    ClinicLookupState.Matched -> MatchedGreen
                    else -> InkMuted
                }
                Text(
                    text = state.clinicLookupMessage,
                    color = clinicStateColor,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Only sends the link request; the outcome arrives through clinicLookupState,
                // clinicLookupMessage and linkedDoctor.
                TextButton(onClick = { onIntent(AppIntent.LinkClinicByCode) }) {
                    Text("Next & link")
                }
            }
        }
    }
}

/**
 * RowScope receiver because it is called from TextButton content. The label switches between the
 * hide and show prompts.
 */
@Composable
private fun RowScope.OnboardingClinicCodeLabel(showClinicCodeEntry: Boolean) {
    Text(
        text = if (showClinicCodeEntry) {
            "hide clinic code"
        } else {
            "have a clinic code? enter it"
        },
        color = InkMuted,
    )
}

/**
 * One row per WallpaperOption plus the motion switch. The backdrop around the whole screen reads
 * these same state fields, so a change is visible behind the form as soon as the state updates.
 */
@Composable
private fun WorldStep(
    state: AppUiState,
    onIntent: (AppIntent) -> Unit,
) {
    SoftCard(modifier = Modifier.fillMaxWidth()) {
        WallpaperOption.entries.forEach { option ->
            val selected = state.wallpaperOption == option
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .clickable { onIntent(AppIntent.SelectWallpaper(option)) }
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The row's title text already names the option, so the icon carries no
                // description of its own.
                Icon(
                    imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
                    contentDescription = null,
                    tint = if (selected) GradientDeepPurple else InkMuted,
                )
                Text(
                    text = option.title,
                    modifier = Modifier.weight(1f),
                    color = InkPrimary,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Live background. Try toggling.",
                modifier = Modifier.weight(1f),
                color = InkPrimary,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Sends the new value. EyeSpyBackdrop receives it as motionEnabled.
            Switch(
                checked = state.animatedWallpaperEnabled,
                onCheckedChange = { onIntent(AppIntent.SetWallpaperMotionEnabled(it)) },
            )
        }

        Text(
            text = "You can change this anytime in Settings.",
            color = InkMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Selectable pill used by the lens-type choices. Being internal, it can be called from elsewhere
 * in the module, not just this file.
 */
@Composable
internal fun ChoicePill(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Text(
        text = text,
        modifier = Modifier
            .clip(CircleShape)
            .background(
                if (selected) GradientDeepPurple.copy(alpha = 0.18f) else Color.White.copy(alpha = 0.16f),
            )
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
            .padding(horizontal = 13.dp, vertical = 9.dp),
        color = if (selected) GradientDeepPurple else InkMuted,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
    )
}

/**
 * Text colour for a Matched clinic lookup message.
 */
private val MatchedGreen = Color(0xFF33946E)
/**
 * Serves as the formatter for picked times and as the first parse attempt in parseTimeLabel, so a
 * picked label always parses back to the same time.
 */
private val TimeLabelFormat = DateTimeFormatter.ofPattern("h:mm a", Locale.US)
/**
 * Month-and-year label for the last exam date, matching the mid-month pinning done when a date is
 * picked.
 */
private val ExamLabelFormat = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US)

/**
 * Declaration order is the flow order. Ordinals serve as the saved step index, the rail segments
 * and the "Step x of y" count. Reordering or inserting entries changes which step the fixed jumps
 * and the +1 path reach.
 */
private enum class OnboardingStep(
    val title: String,
    val subtitle: String,
    val buttonTitle: String,
) {
    Welcome(
        title = "meet your detective",
        subtitle = "your lens detective. on the case from here.",
        buttonTitle = "let's go",
    ),
    Routine(
        title = "your lens routine",
        subtitle = "eyespy helps you remember your evening take-out.",
        buttonTitle = "save routine",
    ),
    Protection(
        title = "the evening watch",
        subtitle = "night guard adds follow-up nudges when your lenses are still marked in.",
        buttonTitle = "continue",
    ),
    Notifications(
        title = "stay in the loop",
        subtitle = "blinky can only watch your back if he can reach you.",
        buttonTitle = "turn on notifications",
    ),
    World(
        title = "and finally... pick your world",
        subtitle = "choose where blinky keeps watch.",
        buttonTitle = "finish setup",
    ),
}
