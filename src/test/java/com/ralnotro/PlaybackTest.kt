/*
 * Drives the real screen against the bound media service and the local stream and DoH servers,
 * judging only what the screen shows and what the servers were asked. The host rule runs first, so
 * both servers are up and the service is bound before MainActivity starts. Playback starts with no
 * click, so each test first waits for the Pause label.
 */
package com.ralnotro

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import com.ralnotro.config.RadioConfig
import com.ralnotro.stubs.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The screen with the real RadioMediaService bound, playing the stream stand-in found through the DoH stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {

    @get:Rule(order = 0)
    val host = AndroidHost()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The bound service holds one session; the !! fails the test if the rule bound none.
     */
    private val player: Player get() = host.service!!.get().sessions.single().player

    /**
     * Polls the composed tree for up to 30 seconds and returns false rather than throwing, so the
     * caller's assertTrue fails on timeout.
     */
    private fun shows(text: String) = host.runUntil(30) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun showsNot(text: String) = host.runUntil(30) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun startPlaysTheStationThroughDoh() {
        assertTrue(shows("Pause"))
        compose.onNodeWithText(RadioConfig.STATION_NAME).assertExists()
        compose.onNodeWithText(RadioConfig.STATION_TAGLINE).assertExists()
        assertTrue("A stream.wavecast.example." in host.doh.asked)
        // Exactly one request: starting playback fetched the stream once.
        assertEquals(listOf("/live.mp3"), host.stream.requests)
    }

    @Test
    fun playPausesResumesAndPreparesAStoppedStreamAgain() {
        assertTrue(shows("Pause"))
        compose.onNodeWithText("Pause").performClick()
        assertTrue(shows("Play"))
        assertFalse(player.playWhenReady)
        compose.onNodeWithText("Play").performClick()
        assertTrue(shows("Pause"))

        player.stop()
        assertTrue(shows("Play"))
        compose.onNodeWithText("Play").performClick()
        assertTrue(shows("Pause"))
        // Pause and resume made no new request; only preparing again after the stop asked, so the
        // total is two.
        assertEquals(2, host.stream.requests.size)
    }

    @Test
    fun streamErrorIsShownAndClearedOnRecovery() {
        val offline = "Stream offline or network error"
        assertTrue(shows("Pause"))
        // Set before the stop, so every later request is answered 503.
        host.stream.offline = true
        player.stop()
        assertTrue(shows(offline))
        // Play prepares the stream again: the message goes while it buffers, and comes back when it fails.
        compose.onNodeWithText("Play").performClick()
        assertTrue(showsNot(offline))
        // The message goes while the stream buffers, then comes back when the 503 fails the
        // preparation.
        assertTrue(shows(offline))
        assertTrue(player.playerError != null)

        host.stream.offline = false
        compose.onNodeWithText("Play").performClick()
        // Once the server answers again, Play reaches playing and the earlier message is gone.
        assertTrue(shows("Pause"))
        compose.onNodeWithText(offline).assertDoesNotExist()
    }
}
