/*
 * Checks that a practice can be linked from Settings by clinic code or from a view intent, using a
 * local registry server that is started before each test and stopped after it. Each test seeds an
 * onboarded state and launches MainActivity. It then drives the Compose UI through the shared tap
 * and waitForText helpers. Results are read back from the persisted state or from the activity the
 * app starts.
 */
package com.milato.eyespy

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.milato.eyespy.model.AppUiState
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PracticeLinkTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Created in start and stopped in stop, so every test in this class sees a fresh registry
     * whose port the app was pointed at.
     */
    private lateinit var registry: HttpServer

    @Before fun start() {
        registry = servePracticeRegistry()
        seed(AppUiState(hasCompletedOnboarding = true))
    }

    @After fun stop() = registry.stop(0)

    /**
     * Expects the Settings screen to show a field labelled "Clinic code". The text is replaced
     * rather than appended, so leftover input from an earlier attempt does not leak into the next
     * code.
     */
    private fun enterCode(code: String) {
        rule.tap("Settings")
        rule.waitForText("Link practice")
        rule.onNode(hasSetTextAction() and hasText("Clinic code")).performTextReplacement(code)
    }

    private fun linkInSettings(code: String) {
        enterCode(code)
        rule.tap("Link practice")
    }

    /**
     * Two separate launches show that the link survives an activity restart. The last assertion
     * shows that clearing the link also clears the stored doctor, not just the screen.
     */
    @Test fun settingsLinksAKnownClinicCodeKeepsItAndClearsIt() {
        launch().use {
            enterCode("ab")
            // A two-letter code keeps the button disabled, so the only link made in this test
            // comes from "bright-1".
            rule.onNodeWithText("Link practice").assertIsNotEnabled()
            linkInSettings("bright-1")
            rule.waitForText("Book with Bright Eyes Optometry")
            rule.onNodeWithContentDescription("Bright Eyes Optometry logo").assertExists()
        }
        launch().use {
            rule.tap("Settings")
            rule.tap("Book with Bright Eyes Optometry")
            // The booking URL comes from the stub registry data, and tapping the booking entry
            // must start an activity for exactly that URL.
            assertEquals("https://bright-eyes.example/book", shadowOf(app).nextStartedActivity.dataString)
            rule.tap("Clear practice link")
            rule.waitForText("Practice link cleared. You can reconnect anytime.")
            rule.onNodeWithText("Link practice").assertExists()
        }
        assertEquals(null, saved().linkedDoctor)
    }

    @Test fun unknownOrUnreleasedCodesAreNotRecognized() = launch().use {
        for (code in listOf("ZZZZ9", "SOON99")) {
            linkInSettings(code)
            rule.waitForText("Clinic code not recognized yet.")
            // Going back with "←" returns to the form, so the second code is entered in the same
            // session as the first.
            rule.tap("←")
        }
    }

    /**
     * One link form carries a doctor id and the other a clinic_code parameter on an https link.
     * Both must resolve to a practice name shown in Settings.
     */
    @Test fun practiceLinksOpenTheAppLinked() {
        val links = mapOf(
            "eyespy://link?doctor=dr-alvarez-01" to "Bright Eyes Optometry",
            "https://practice-links.example/link?clinic_code=lake22" to "Lakeside Vision Clinic",
        )
        for ((link, practice) in links) {
            // The state is reseeded before each link so that a practice linked by the previous
            // iteration cannot satisfy the next check.
            seed(AppUiState(hasCompletedOnboarding = true))
            launch(Intent(Intent.ACTION_VIEW, Uri.parse(link), app, MainActivity::class.java)).use {
                rule.tap("Settings")
                rule.waitForText("Book with $practice")
            }
        }
        seed(AppUiState(hasCompletedOnboarding = true))
        // A link whose only parameter is clinic, carrying an unknown value, ends in the "not
        // active" message rather than a link.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("eyespy://link?clinic=NOPE1"), app, MainActivity::class.java)).use {
            rule.tap("Settings")
            rule.waitForText("This practice link is not active.")
        }
    }
}
