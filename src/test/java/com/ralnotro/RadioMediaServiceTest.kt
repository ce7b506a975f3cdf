/*
 * Checks the media service from outside, through MediaControllers bound to its component. All
 * controllers share one session carrying the station's metadata, and a removed task stops the
 * service only when playback has stopped. Destroying the service releases the player and the
 * session. The host rule binds the service before each test, and tests that destroy it set
 * host.service to null so the rule does not destroy it again.
 */
package com.ralnotro

import android.app.Application
import android.content.ComponentName
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import com.ralnotro.config.RadioConfig
import com.ralnotro.service.RadioMediaService
import com.ralnotro.stubs.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The service as the notification and external controllers reach it: through MediaControllers. */
@RunWith(RobolectricTestRunner::class)
class RadioMediaServiceTest {

    @get:Rule
    val host = AndroidHost()

    private fun connect(): MediaController {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The token names the service's component, for which the rule has registered the service's
        // binder, so buildAsync connects to this service.
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, RadioMediaService::class.java))).buildAsync()
        assertTrue(host.runUntil { future.isDone })
        // Connecting waits for the connection and then for playback to begin, so every test starts
        // with a playing player.
        return future.get().also { controller -> assertTrue(host.runUntil { controller.isPlaying }) }
    }

    @Test
    fun everyControllerGetsTheOneSessionWithTheStationsNameAndTagline() {
        val controllers = List(2) { connect() }
        // Two controllers still give one session, not one each.
        assertEquals(1, host.service!!.get().sessions.size)
        for (controller in controllers) {
            assertEquals(RadioConfig.STATION_NAME, controller.mediaMetadata.title.toString())
            assertEquals(RadioConfig.STATION_TAGLINE, controller.mediaMetadata.artist.toString())
        }
    }

    @Test
    fun removedTaskKeepsAPlayingServiceAndStopsAPausedOrEmptyOne() {
        // Two ways to leave the player not playing: paused with its item kept, and with no items.
        // Each round destroys its service, so the second round binds a new one.
        for (leave in listOf<(Player) -> Unit>({ it.pause() }, { it.clearMediaItems() })) {
            val service = host.service ?: host.bindService().also { host.service = it }
            val controller = connect()
            service.get().onTaskRemoved(null)
            // While playing, a removed task must leave the service running.
            assertFalse(shadowOf(service.get()).isStoppedBySelf)

            leave(controller)
            val player = service.get().sessions.single().player
            // The controller's command reaches the player asynchronously, so the test waits for it
            // to stop before removing the task again.
            assertTrue(host.runUntil { !player.isPlaying })
            service.get().onTaskRemoved(null)
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
            controller.release()
            service.destroy()
            host.service = null
        }
    }

    @Test
    fun destroyReleasesPlayerAndSession() {
        val controller = connect()
        val service = host.service!!
        val player = service.get().sessions.single().player as ExoPlayer
        service.destroy()
        host.service = null
        assertTrue(player.isReleased)
        assertTrue(service.get().sessions.isEmpty())
        assertTrue(host.runUntil { !controller.isConnected })
    }
}
