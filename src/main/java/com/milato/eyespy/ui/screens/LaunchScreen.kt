/*
 * Shows the launch screen: the splash logo fills the screen over an EyeSpyBackdrop and pulses
 * slowly in size, with the scale driven by an infinite transition.
 */
package com.milato.eyespy.ui.screens

import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

import com.milato.eyespy.R
import com.milato.eyespy.model.WallpaperOption
import com.milato.eyespy.ui.components.EyeSpyBackdrop

@Composable
fun LaunchScreen(
    option: WallpaperOption = WallpaperOption.LensPlanet,
    reduceMotion: Boolean = true,
) {
    // Passing `reduceMotion` as true (the default) turns off the backdrop's motion, but the logo
    // pulse below does not read this flag.
    EyeSpyBackdrop(option = option, motionEnabled = !reduceMotion) {
        val transition = rememberInfiniteTransition(label = "eyespy-launch-logo")
        // The scale goes from 0.98 to 1.02 over 2800 ms. Reverse then brings it back over another
        // 2800 ms, so one full pulse takes 5.6 s and the size never jumps.
        val scale by transition.animateFloat(
            initialValue = 0.98f,
            targetValue = 1.02f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 2_800, easing = EaseInOutSine),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "eyespy-launch-logo-scale",
        )
        // Fit keeps the logo's aspect ratio within the full-screen bounds. At scale 1.02 the drawn
        // image grows about its centre by 2%, so a logo that touches the edges can spill about 1%
        // past each side.
        Image(
            painter = painterResource(R.drawable.eyespy_splash_logo),
            contentDescription = "EyeSpy logo",
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxSize()
                .scale(scale),
        )
    }
}
