/*
 * Checks the screen with no media service to bind, so connecting fails. Only the view model's own
 * state and the activity's intents are under test: the shown texts and controls, mute on the
 * slider, the two link buttons, the connection error and the logo previews. The host rule runs
 * before MainActivity, so binding is already refused when the screen connects.
 */
package com.ralnotro

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.ralnotro.config.RadioConfig
import com.ralnotro.stubs.AndroidHost
import com.ralnotro.ui.components.AppLauncherIconPreview
import com.ralnotro.ui.components.RadioLogoPreview
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The screen's own jobs need no playback: here binding the service fails, as with no service at all. */
@RunWith(RobolectricTestRunner::class)
class RadioScreenTest {

    @get:Rule(order = 0)
    val host = AndroidHost(serviceBindable = false)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheRadioScreen() {
        compose.onNodeWithContentDescription("Radio Punjabi Logo").assertExists()
        compose.onNodeWithText("Sample Station").assertExists()
        compose.onNodeWithText(RadioConfig.STATION_TAGLINE).assertExists()
        for (control in listOf("Play", "Mute", "YouTube", "Website")) compose.onNodeWithText(control).assertExists()
    }

    @Test
    fun muteSilencesAndUnmuteRestoresTheLastAudibleVolume() {
        // The slider is the only node with the SetProgress action, so it is found by that and
        // driven through it.
        val slider = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        slider.performSemanticsAction(SemanticsActions.SetProgress) { it(0.6f) }
        // Progress is read back from the range info, here 0.6 within 0 to 1.
        slider.assert(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.6f, 0f..1f)))

        // Mute drops the slider to 0 even without a service, so the volume and mute state live in
        // the view model.
        compose.onNodeWithText("Mute").performClick()
        slider.assert(hasProgressBarRangeInfo(ProgressBarRangeInfo(0f, 0f..1f)))

        // Unmute brings back 0.6, the last audible value, and the label returns to Mute.
        compose.onNodeWithText("Unmute").performClick()
        slider.assert(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.6f, 0f..1f)))
        compose.onNodeWithText("Mute").assertExists()
    }

    @Test
    fun linksOpenTheStationsPagesAndCarryOnWithNoBrowser() {
        val activity = shadowOf(compose.activity)
        // performScrollTo comes first because the column scrolls and the links may lie below the
        // visible part. nextStartedActivity takes the intent off the queue, so each check sees its
        // own.
        compose.onNodeWithText("YouTube").performScrollTo().performClick()
        assertView(RadioConfig.YOUTUBE_URL, activity.nextStartedActivity)
        compose.onNodeWithText("Website").performScrollTo().performClick()
        assertView(RadioConfig.WEBSITE_URL, activity.nextStartedActivity)

        // With no app to open a link, the error is logged and the screen stays.
        shadowOf(compose.activity.application).checkActivities(true)
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves, so this click takes the failing path.
        compose.onNodeWithText("YouTube").performScrollTo().performClick()
        assertTrue(ShadowLog.getLogsForTag("RadioViewModel").any { it.msg == "Cannot open YouTube URL" })
        compose.onNodeWithText("Website").assertExists()
    }

    @Test
    fun failedConnectionShowsItsMessage() {
        // Binding was refused, so connecting fails and this message shows, while the button still
        // offers Play.
        compose.onNodeWithText("Failed to initialize media player").assertExists()
        compose.onNodeWithText("Play").assertExists()
    }

    @Test
    fun previewsRenderWithTheLogo() {
        compose.runOnUiThread {
            // setContent must run on the main thread and replaces the screen, so only the previews
            // are composed for the checks below.
            compose.activity.setContent {
                Column {
                    RadioLogoPreview()
                    AppLauncherIconPreview()
                }
            }
        }
        compose.onNodeWithContentDescription("Radio Punjabi Logo").assertExists()
        // The launcher icon preview draws the icon three times, once for each mask named below.
        compose.onAllNodesWithContentDescription("Launcher Icon").assertCountEquals(3)
        for (mask in listOf("Circle Mask", "Squircle Mask", "Square Mask")) compose.onNodeWithText(mask).assertExists()
    }

    private fun assertView(url: String, intent: Intent) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The intent must carry the view action and exactly the configured URL as its data.
        assertEquals(Uri.parse(url), intent.data)
    }
}
