/*
 * Draws a full-screen image chosen by the wallpaper option, decoded from a raw resource, and
 * layers the caller's content over it in one Box. When motion is on, an infinite transition slowly
 * zooms the image in and out. When motion is off the scale stays at 1 and no transition is
 * created.
 */
package com.milato.eyespy.ui.components

import android.graphics.BitmapFactory
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import com.milato.eyespy.R
import com.milato.eyespy.model.WallpaperOption

/**
 * Fills the screen with the chosen world's art and draws the content over it. The art drifts
 * slowly only while motion is enabled.
 */
@Composable
fun EyeSpyBackdrop(
    modifier: Modifier = Modifier,
    option: WallpaperOption,
    motionEnabled: Boolean,
    content: @Composable () -> Unit,
) {
    val resources = LocalContext.current.resources
    // Keyed on option, so the bitmap is decoded once per wallpaper and again only when the option
    // changes, not on every recomposition; use closes the resource stream after decoding.
    val art = remember(option) {
        resources.openRawResource(option.artResource()).use { BitmapFactory.decodeStream(it) }.asImageBitmap()
    }
    val scale = if (motionEnabled) {
        val transition = rememberInfiniteTransition(label = "eyespy-backdrop")
        // Zooms linearly from 1 to 1.08 over 12 seconds, then back because of Reverse, so one full
        // in-and-out cycle takes 24 seconds.
        transition.animateFloat(
            initialValue = 1f,
            targetValue = 1.08f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 12_000, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "eyespy-backdrop-scale",
        ).value
    } else {
        1f
    }
    Box(modifier = modifier.fillMaxSize()) {
        // Crop fills the screen whatever the image's aspect ratio, and the animated scale enlarges
        // that already-filled image.
        Image(
            bitmap = art,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxSize()
                .scale(scale),
        )
        content()
    }
}

/**
 * An exhaustive when expression, so a new WallpaperOption entry will not compile until it is given
 * a resource here.
 */
private fun WallpaperOption.artResource(): Int = when (this) {
    WallpaperOption.LensPlanet -> R.raw.bg_lens_planet_loop
    WallpaperOption.CirclingMoon -> R.raw.circling_moon
    WallpaperOption.FloatingPlanets -> R.raw.floating_planets
    WallpaperOption.CutePlanets -> R.raw.cute_planets
    WallpaperOption.FlyingUfo -> R.raw.flying_ufo
    WallpaperOption.LotsOfAction -> R.raw.lots_of_action
}
