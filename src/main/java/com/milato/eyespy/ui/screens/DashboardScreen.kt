/*
 * Lays out a scrolling column of cards, all read from one AppUiState, and sends every user action
 * back as an AppIntent through onIntent. The screen holds no state of its own: the wear clock,
 * cycle and safety texts arrive already formatted. Button captions switch on whether
 * sessionStartedAtMillis or lifecycleStartedAtMillis is null. The header chips navigate to History
 * and Settings.
 */
package com.milato.eyespy.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.milato.eyespy.R
import com.milato.eyespy.model.AppIntent
import com.milato.eyespy.model.AppUiState
import com.milato.eyespy.model.HomeDestination
import com.milato.eyespy.ui.components.EyeSpyPrimaryButton
import com.milato.eyespy.ui.components.SectionLabel
import com.milato.eyespy.ui.components.SoftCard
import com.milato.eyespy.ui.components.SoftChip
import com.milato.eyespy.ui.theme.GradientDeepPurple
import com.milato.eyespy.ui.theme.InkMuted
import com.milato.eyespy.ui.theme.InkPrimary

/**
 * The Today screen: the running wear session, the lens pair's cycle and the safety record.
 */
@Composable
fun DashboardScreen(
    state: AppUiState,
    onIntent: (AppIntent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // verticalScroll comes before padding, so the padding scrolls with the content; the 14dp
    // spacing separates the header and the four cards.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the greeting only the leftover width, so both chips keep their
            // natural size at the row's end even with a long name.
            Text(
                text = "Hi, ${state.displayName}",
                modifier = Modifier.weight(1f),
                color = InkPrimary,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.headlineSmall,
            )
            SoftChip(onClick = { onIntent(AppIntent.Navigate(HomeDestination.History)) }) { Text("History") }
            SoftChip(onClick = { onIntent(AppIntent.Navigate(HomeDestination.Settings)) }) { Text("Settings") }
        }

        SoftCard(Modifier.fillMaxWidth()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The drawable is always the resting one; only its description and the two lines
                // of text follow the selected pet.
                Image(
                    painter = painterResource(R.drawable.blinky_resting),
                    contentDescription = state.selectedPet.displayName,
                    modifier = Modifier.size(56.dp),
                )
                Column {
                    Text(state.selectedPet.displayName, color = InkPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text(state.selectedPet.personalityLabel, color = InkMuted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        SoftCard(Modifier.fillMaxWidth()) {
            // A dark rounded badge: clip before background gives the pill shape, and the icon and
            // title inside are white so they read on it.
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(GradientDeepPurple)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A RowScope extension, so it can only be called inside a Row; it adds the icon
                // and a spacer as two children of this badge row.
                SessionHeroCardIcon(state)
                Text(state.wearState.statusTitle, color = Color.White, fontWeight = FontWeight.Bold)
            }
            Text(state.wearState.heroTitle, color = InkPrimary, fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineMedium)
            Text(state.wearClockLabel, color = InkMuted, style = MaterialTheme.typography.titleMedium)
            // Both captions send the same ToggleSession intent, so the handler decides between
            // starting and ending; the caption follows sessionStartedAtMillis, the same field the
            // badge icon reads.
            EyeSpyPrimaryButton(
                text = if (state.sessionStartedAtMillis == null) "put lenses in" else "take lenses out",
                onClick = { onIntent(AppIntent.ToggleSession) },
            )
        }

        SoftCard(Modifier.fillMaxWidth()) {
            SectionLabel("Lens pair")
            Text(state.cycleLabel, color = InkPrimary, style = MaterialTheme.typography.bodyLarge)
            // As with the session button, one StartOrReplacePair intent serves both captions; a
            // null lifecycleStartedAtMillis means no pair has been started yet.
            EyeSpyPrimaryButton(
                text = if (state.lifecycleStartedAtMillis == null) "start pair" else "replace pair",
                onClick = { onIntent(AppIntent.StartOrReplacePair) },
            )
        }

        SoftCard(Modifier.fillMaxWidth()) {
            SectionLabel("Safety")
            Text(state.safetyHeadline, color = InkPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
            // hasWornToday picks between the two sentences; the line below prints the two totals
            // as they are, so 1 and 0 render as "On time: 1 · Overdue: 0".
            Text(
                if (state.hasWornToday) "Today's take-out is logged." else "Today's take-out isn't logged yet.",
                color = InkMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                "On time: ${state.onTimeRemovalCount} · Overdue: ${state.overdueRemovalCount}",
                color = InkMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

@Composable
private fun RowScope.SessionHeroCardIcon(state: AppUiState) {
    // A non-null session start time shows the night icon; null shows the sun.
    val icon = if (state.sessionStartedAtMillis != null) Icons.Filled.NightsStay else Icons.Filled.WbSunny
    // Decorative only; a null description keeps screen readers from announcing it.
    Icon(
        imageVector = icon,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = Color.White,
    )
    // Keeps a 7dp gap between the icon and the row content that follows.
    Spacer(Modifier.width(7.dp))
}
