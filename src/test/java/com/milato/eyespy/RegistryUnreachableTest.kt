/*
 * Points the app at a registry address where nothing is listening by starting the stub server and
 * stopping it at once. Both ways of linking, clinic code and view intent, must then report that
 * the registry is unreachable. Each way has its own wording, and each test waits for its exact
 * message.
 */
package com.milato.eyespy

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import com.milato.eyespy.model.AppUiState
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegistryUnreachableTest {
    @get:Rule val rule = createEmptyComposeRule()

    // The app points at a registry on this machine that has stopped.
    @Before fun stoppedRegistry() {
        // servePracticeRegistry sets the registry URL property before returning, so the app keeps
        // that URL even though the port is closed immediately.
        servePracticeRegistry().stop(0)
        seed(AppUiState(hasCompletedOnboarding = true))
    }

    @Test fun clinicCodeSaysTheRegistryIsUnreachable() = launch().use {
        rule.tap("Settings")
        rule.onNode(hasSetTextAction() and hasText("Clinic code")).performTextReplacement("BRIGHT1")
        rule.tap("Link practice")
        rule.waitForText("Couldn't reach clinic registry. Try again in a moment.")
    }

    /**
     * The wording here says "the practice registry", while the clinic-code path says "clinic
     * registry". Each path must show its own message.
     */
    @Test fun practiceLinkSaysTheRegistryIsUnreachable() =
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("eyespy://link?doctor=DRALVAREZ01"), app, MainActivity::class.java)).use {
            rule.tap("Settings")
            rule.waitForText("Couldn't reach the practice registry. Try again in a moment.")
        }
}
