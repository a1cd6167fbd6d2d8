/*
 * Renders the wear-session history screen from AppUiState.history. HistoryScreen derives the
 * on-time and overdue counts, a leading on-time streak, a mascot note and a subtitle, then lays
 * out a header, a summary card and one row per session in a LazyColumn. System back and the header
 * chip both send the same Navigate intent to the dashboard through onIntent, and the screen keeps
 * no state of its own. Each row maps its RemovalQuality to a label and color and shows the
 * completion time in the device's zone and locale, falling back to the stored date label.
 */
package com.milato.eyespy.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.milato.eyespy.model.AppIntent
import com.milato.eyespy.model.AppUiState
import com.milato.eyespy.model.DailyWearSession
import com.milato.eyespy.model.HomeDestination
import com.milato.eyespy.model.RemovalQuality
import com.milato.eyespy.ui.components.SectionLabel
import com.milato.eyespy.ui.components.SoftCard
import com.milato.eyespy.ui.components.SoftChip
import com.milato.eyespy.ui.components.SoftPill
import com.milato.eyespy.ui.theme.InkMuted
import com.milato.eyespy.ui.theme.InkPrimary
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

/**
 * One color per RemovalQuality case, used only for the quality label in each history row.
 */
private val QualityOnTime = Color(0xFF33946E)
private val QualityLate = Color(0xFFDB941C)
private val QualityOverdue = Color(0xFFCC473B)

@Composable
fun HistoryScreen(
    state: AppUiState,
    onIntent: (AppIntent) -> Unit,
    modifier: Modifier = Modifier
) {
    // System back goes through onIntent to the dashboard, the same target as the header chip,
    // instead of the default back behaviour.
    BackHandler {
        onIntent(AppIntent.Navigate(destination = HomeDestination.Dashboard))
    }

    val sessions = state.history
    val onTimeCount = sessions.count { it.quality == RemovalQuality.OnTime }
    val overdueCount = sessions.count { it.quality == RemovalQuality.Overdue }
    // Only sessions at the front of the list count, so a list of OnTime, OnTime, Late, OnTime
    // gives 2, not 3.
    val streakCount = currentOnTimeStreak(sessions)
    // The branches are checked in order. A streak of 3 or more wins even when overdue sessions
    // exist. Any history with no Overdue session gets the second note, even if it has Late
    // sessions.
    val mascotNote = when {
        streakCount >= 3 -> "blinky sees an on-time streak."
        overdueCount == 0 -> "clean history so far."
        else -> "late nights are visible now."
    }
    // The empty case is checked first, so the percentage branch never divides by zero.
    val subtitle = when {
        sessions.isEmpty() -> "Finish one full wear session and blinky will build your timeline here."
        sessions.size == 1 -> "First completed session logged. Keep the chain alive."
        else -> {
            // The result is rounded to the nearest whole number. For example, 2 on-time sessions
            // out of 3 gives 66.67, which is shown as 67%.
            val percent = ((onTimeCount.toDouble() / sessions.size) * 100.0).roundToInt()
            "${percent}% of your logged nights finished on time."
        }
    }

    LazyColumn(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            HistoryHeader(
                onIntent = onIntent
            )
        }

        // With no sessions only the empty message is shown, so the summary card, the divider and
        // the rows are all skipped.
        if (sessions.isEmpty()) {
            item {
                EmptyHistoryMessage(subtitle = subtitle)
            }
        } else {
            item {
                HistorySummary(
                    mascotNote = mascotNote,
                    subtitle = subtitle,
                    streakCount = streakCount,
                    onTimeCount = onTimeCount,
                    overdueCount = overdueCount
                )
            }
            item { HistoryDivider() }
            // Rows keep the list's own order and are not sorted here, so the first row is the same
            // session the streak starts from.
            items(sessions) { session ->
                HistoryRow(session = session)
            }
        }
    }
}

@Composable
private fun HistoryHeader(onIntent: (AppIntent) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SoftChip(onClick = { onIntent(AppIntent.Navigate(HomeDestination.Dashboard)) }) { Text("←") }
        Text("History", color = InkPrimary, fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineSmall)
    }
}

@Composable
private fun EmptyHistoryMessage(subtitle: String) {
    SoftCard(modifier = Modifier.fillMaxWidth()) {
        SectionLabel("No sessions yet")
        Text(subtitle, color = InkMuted, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun HistorySummary(
    mascotNote: String,
    subtitle: String,
    streakCount: Int,
    onTimeCount: Int,
    overdueCount: Int,
) {
    SoftCard(modifier = Modifier.fillMaxWidth()) {
        SectionLabel(mascotNote)
        Text(subtitle, color = InkMuted, style = MaterialTheme.typography.bodyMedium)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Equal weights split the row's width into three pills of the same width.
            SummaryPill(modifier = Modifier.weight(1f), title = "Streak", value = "$streakCount")
            SummaryPill(modifier = Modifier.weight(1f), title = "On time", value = "$onTimeCount")
            SummaryPill(modifier = Modifier.weight(1f), title = "Overdue", value = "$overdueCount")
        }
    }
}

@Composable
private fun HistoryDivider() {
    HorizontalDivider(color = Color.White.copy(alpha = 0.6f))
}

@Composable
private fun SummaryPill(
    modifier: Modifier = Modifier,
    title: String,
    value: String
) {
    SoftPill(modifier = modifier, cornerRadius = 18.dp) {
        // The title is limited to one line so the equal-width pills stay level.
        Text(
            text = title,
            style = MaterialTheme.typography.labelSmall,
            color = InkMuted,
            maxLines = 1
        )
        Text(
            text = value,
            style = MaterialTheme.typography.titleMedium,
            color = InkPrimary,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun HistoryRow(session: DailyWearSession) {
    // Both whens are used as expressions, so they must cover every RemovalQuality case. A new case
    // will not compile until it gets a label and a color here.
    val qualityLabel = when (session.quality) {
        RemovalQuality.OnTime -> "On Time"
        RemovalQuality.Late -> "Late"
        RemovalQuality.Overdue -> "Overdue"
    }
    val qualityColor = when (session.quality) {
        RemovalQuality.OnTime -> QualityOnTime
        RemovalQuality.Late -> QualityLate
        RemovalQuality.Overdue -> QualityOverdue
    }

    SoftCard(
        modifier = Modifier.fillMaxWidth(),
        cornerRadius = 24.dp,
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 14.dp),
        verticalSpacing = 8.dp
    ) {
        Text(
            text = historyDateLabel(session),
            style = MaterialTheme.typography.titleMedium,
            color = InkPrimary
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Duration: ${session.durationLabel}",
                style = MaterialTheme.typography.bodyMedium,
                color = InkMuted
            )
            Text(
                text = qualityLabel,
                style = MaterialTheme.typography.bodyMedium,
                color = qualityColor,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

private fun historyDateLabel(session: DailyWearSession): String {
    // A session without a completion timestamp shows its stored dateLabel unchanged.
    val completedAtMillis = session.completedAtMillis ?: return session.dateLabel
    // The quoted 'at' is literal text, the month abbreviation follows the default locale, and HH
    // gives a 24-hour clock. The formatter is built again on each call.
    val formatter = DateTimeFormatter.ofPattern("d MMM yyyy 'at' HH:mm", Locale.getDefault())
    // The epoch millis are converted with the device's current zone, so after a zone change the
    // same session can show a different day or time.
    return Instant.ofEpochMilli(completedAtMillis)
        .atZone(ZoneId.systemDefault())
        .format(formatter)
}

// Number of consecutive on-time sessions at the start of the list.
private fun currentOnTimeStreak(sessions: List<DailyWearSession>): Int {
    var streak = 0
    val iterator = sessions.iterator()
    // hasNext is checked first, so an empty list returns 0 and next() is never called past the
    // end. The loop stops at the first session that is not OnTime.
    while (iterator.hasNext() && iterator.next().quality == RemovalQuality.OnTime) {
        streak++
    }
    return streak
}
