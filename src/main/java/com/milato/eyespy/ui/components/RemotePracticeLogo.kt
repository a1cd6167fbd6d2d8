/*
 * Shows a linked practice as text initials or as a remote image, chosen by the record's
 * compactLogoRole. The image is fetched on the IO dispatcher through produceState. The state
 * starts at null, so the bundled placeholder is shown first and is replaced once a bitmap arrives.
 */
package com.milato.eyespy.ui.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.milato.eyespy.R
import com.milato.eyespy.model.DoctorContext
import com.milato.eyespy.ui.theme.GradientDeepPurple
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The linked practice's logo: its initials when the registry asks for them, otherwise its logo
 * image (the wordmark when asked for), with R.drawable.practice_logo while loading or when nothing
 * loads.
 */
@Composable
fun RemotePracticeLogo(
    doctor: DoctorContext,
    modifier: Modifier = Modifier,
) {
    if (doctor.compactLogoRole == "initials") {
        // Takes the first letter of up to two non-blank words and uppercases them: "north star
        // eye" gives "NS", and a blank name gives empty text.
        Text(
            text = doctor.doctorName.split(" ").filter { it.isNotBlank() }.take(2)
                .joinToString("") { it.first().uppercase() },
            modifier = modifier,
            color = GradientDeepPurple,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge,
        )
        // Returning here keeps the image path and its network load from running when initials are
        // shown.
        return
    }
    val logoUrl = if (doctor.compactLogoRole == "wordmark") doctor.logoMarkUrl else doctor.logoUrl
    // Keyed on the URL, so a new URL restarts the load; a null URL never loads and leaves the
    // placeholder.
    val logo by produceState<ImageBitmap?>(null, logoUrl) {
        value = logoUrl?.let { loadLogo(it) }
    }
    Image(
        painter = logo?.let { BitmapPainter(it) } ?: painterResource(R.drawable.practice_logo),
        contentDescription = "${doctor.doctorName} logo",
        modifier = modifier,
        contentScale = ContentScale.Fit,
    )
}

// Fetched off the main thread the way DoctorLinkService fetches the registry; any failure gives null.
private suspend fun loadLogo(url: String): ImageBitmap? = withContext(Dispatchers.IO) {
    runCatching {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 6_000
            connection.readTimeout = 6_000
            // A response outside 200 to 299 returns null without decoding, and the finally block
            // still disconnects.
            if (connection.responseCode !in 200..299) return@runCatching null
            // decodeStream returns null for data it cannot decode, and the safe call passes that
            // null through.
            connection.inputStream.use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
        } finally {
            connection.disconnect()
        }
    }.getOrNull()
}
