package com.ralnotro

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import android.app.Application
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RadioScreenTest {

    // The screen's jobs here need no playback: binding the service fails, as it would with no service.
    @get:Rule(order = 0)
    val noService = object : ExternalResource() {
        override fun before() {
            shadowOf(ApplicationProvider.getApplicationContext<Application>())
                .declareActionUnbindable(MediaSessionService.SERVICE_INTERFACE)
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheRadioScreen() {
        compose.onNodeWithContentDescription("Radio Punjabi Logo").assertExists()
        compose.onNodeWithText("Sample Station").assertExists()
        compose.onNodeWithText("24/7 Live Punjabi Music, News & Culture").assertExists()
        for (control in listOf("Play", "Mute", "YouTube", "Website")) compose.onNodeWithText(control).assertExists()
    }
}
