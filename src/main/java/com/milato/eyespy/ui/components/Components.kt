/*
 * Provides the shared building blocks the screens are made from: translucent rounded cards, a
 * compact pill and a tappable chip that share one fill and edge colour, a section heading, the
 * full-width action button and the brand row. SoftPill is SoftCard with tighter spacing, so a
 * change to the card's clip, fill or border reaches both. Colours come from the theme palette
 * directly rather than from MaterialTheme's colour scheme.
 */
package com.milato.eyespy.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.milato.eyespy.R
import com.milato.eyespy.ui.theme.CtaViolet
import com.milato.eyespy.ui.theme.GradientDeepPurple
import com.milato.eyespy.ui.theme.InkMuted
import com.milato.eyespy.ui.theme.InkPrimary

/**
 * Cards and chips share this fill and the edge below: the fill is 74% opaque so what is drawn
 * behind shows through, while the edge is nearly opaque so the outline stays visible.
 */
private val CardFill = Color.White.copy(alpha = 0.74f)
private val CardEdge = Color.White.copy(alpha = 0.9f)

@Composable
fun SoftCard(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 28.dp,
    contentPadding: PaddingValues = PaddingValues(18.dp),
    verticalSpacing: Dp = 12.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(cornerRadius)
    // Modifier order matters here: clip comes first so the fill is cut to the rounded shape, the
    // border is drawn with the same shape, and padding comes last so content sits inside the
    // border.
    Column(
        modifier = modifier
            .clip(shape)
            .background(CardFill)
            .border(1.dp, CardEdge, shape)
            .padding(contentPadding),
        verticalArrangement = Arrangement.spacedBy(verticalSpacing),
        content = content,
    )
}

@Composable
fun SoftPill(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 18.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Only the padding (12 by 8 dp), the 2dp gap and an 18dp default radius differ from SoftCard.
    SoftCard(
        modifier = modifier,
        cornerRadius = cornerRadius,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        verticalSpacing = 2.dp,
        content = content,
    )
}

@Composable
fun SoftChip(
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Clipping before clickable keeps the press ripple inside the circle, and padding after
    // clickable makes the whole padded area take taps, not just the content.
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(CardFill)
            .border(1.dp, CardEdge, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

@Composable
fun SectionLabel(text: String) {
    Text(
        text = text,
        color = InkPrimary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
}

@Composable
fun EyeSpyPrimaryButton(
    text: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Always spans the width at a fixed 52dp; when enabled is false it shows the muted colours and
    // ignores taps, so callers gate the action through enabled.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = CtaViolet,
            contentColor = Color.White,
            disabledContainerColor = InkMuted.copy(alpha = 0.24f),
            disabledContentColor = InkMuted,
        ),
    ) {
        Text(text, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun BrandWordmark() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The description is null because the text beside it already names the app, so screen
        // readers announce the brand once.
        Image(
            painter = painterResource(R.drawable.blinky_app_icon),
            contentDescription = null,
            modifier = Modifier.size(32.dp),
        )
        Text(
            text = "EyeSpy",
            color = GradientDeepPurple,
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.headlineMedium,
        )
    }
}
