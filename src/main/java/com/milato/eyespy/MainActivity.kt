/*
 * Hosts the Compose UI and turns launch intents into one-shot actions for AppStateViewModel.
 * onCreate and onNewIntent copy the intent's data URI and two boolean extras into Compose state
 * fields. Effects inside setContent react to those fields: they pass deep links to the view model,
 * open the linked doctor's booking page once its URL is known, and show a sleep-check dialog. Each
 * pending field is reset after it is handled, so recomposition does not repeat the action.
 */
package com.milato.eyespy

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.milato.eyespy.model.AppIntent
import com.milato.eyespy.state.AppStateViewModel
import com.milato.eyespy.ui.EyeSpyApp
import com.milato.eyespy.ui.theme.EyeSpyTheme
import java.util.Locale

class MainActivity : ComponentActivity() {
    /**
     * Held in mutableStateOf so that writes from onNewIntent restart the LaunchedEffects keyed on
     * these fields and recompose the dialog check.
     */
    private var pendingLink by mutableStateOf<Uri?>(null)
    private var pendingRebooking by mutableStateOf(false)
    private var pendingSleepCheck by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        pendingLink = intent?.data
        // Comparing with true turns the nullable result into false when there is no intent.
        pendingRebooking = intent?.getBooleanExtra(EXTRA_OPEN_REBOOKING, false) == true
        pendingSleepCheck = intent?.getBooleanExtra(EXTRA_NIGHT_GUARD_SLEEP_CHECK, false) == true

        setContent {
            EyeSpyTheme {
                val viewModel: AppStateViewModel = viewModel()
                val uiState by viewModel.uiState.collectAsStateWithLifecycle()

                // Reloads persisted state on every resume; the pause callback does nothing.
                LifecycleResumeEffect(Unit) {
                    viewModel.refreshPersistedState()
                    onPauseOrDispose { }
                }

                // Keyed on the link, so each new URI reruns the effect; resetting it to null
                // reruns it once more, but the let body is skipped.
                LaunchedEffect(pendingLink) {
                    pendingLink?.let { link ->
                        viewModel.consumeDeepLink(link)
                        pendingLink = null
                    }
                }

                // Also keyed on the booking URL: if the rebooking extra arrives before a linked
                // doctor is loaded, the flag stays true and the effect reruns when the URL
                // appears. With no linked doctor the request stays pending.
                LaunchedEffect(pendingRebooking, uiState.linkedDoctor?.bookingUrl) {
                    if (pendingRebooking) {
                        uiState.linkedDoctor?.bookingUrl?.let { bookingUrl ->
                            openTrustedBookingUrl(bookingUrl)
                            pendingRebooking = false
                        }
                    }
                }

                EyeSpyApp(
                    uiState = uiState,
                    onIntent = viewModel::handleIntent,
                )

                if (pendingSleepCheck) {
                    AlertDialog(
                        onDismissRequest = { pendingSleepCheck = false },
                        confirmButton = {
                            TextButton(onClick = {
                                if (uiState.sessionStartedAtMillis != null) {
                                    // Sent only while sessionStartedAtMillis is set; otherwise the
                                    // button only closes the dialog.
                                    viewModel.handleIntent(AppIntent.ToggleSession)
                                }
                                pendingSleepCheck = false
                            }) { Text("Still surveilling") }
                        },
                        dismissButton = {
                            TextButton(onClick = {
                                viewModel.handleIntent(AppIntent.SnoozeNightGuard)
                                pendingSleepCheck = false
                            }) { Text("Let it be") }
                        },
                        title = { Text("Still awake?") },
                        text = {
                            Text(
                                "The optional night guard noticed this closed-eye posture. Clench deliberately or stop the session if you are actually surveilling the room.",
                            )
                        },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later reads of intent return this newest intent.
        setIntent(intent)
        pendingLink = intent.data
        // Every new intent overwrites all three fields, so one without these extras cancels a
        // rebooking or sleep check that has not been handled yet.
        pendingRebooking = intent.getBooleanExtra(EXTRA_OPEN_REBOOKING, false)
        pendingSleepCheck = intent.getBooleanExtra(EXTRA_NIGHT_GUARD_SLEEP_CHECK, false)
    }

    // Opens the booking page in a browser, but only for http(s) links.
    private fun openTrustedBookingUrl(rawUrl: String) {
        // A URL that fails to parse, or one with no scheme such as a bare host, is dropped without
        // feedback.
        val uri = runCatching { Uri.parse(rawUrl) }.getOrNull() ?: return
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return
        // The scheme is lowercased first, so "HTTPS" also passes.
        if (scheme !in setOf("https", "http")) return
        try {
            // If no app can open the link, the exception is swallowed, and the caller still clears
            // pendingRebooking.
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
        }
    }

    companion object {
        /**
         * Keys that the launching intent must set as boolean extras to trigger rebooking or the
         * sleep check.
         */
        const val EXTRA_OPEN_REBOOKING = "com.milato.eyespy.OPEN_REBOOKING"
        const val EXTRA_NIGHT_GUARD_SLEEP_CHECK = "com.milato.eyespy.NIGHT_GUARD_SLEEP_CHECK"
    }
}
