package com.ralnotro

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.ralnotro.stubs.AndroidHost
import com.ralnotro.ui.RadioViewModel
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not part of the test suite: runs the app as its users do, under Robolectric, against the
 * stand-ins in stubs/ on loopback, prints what the screen shows and what the stand-ins were asked, and
 * writes a screenshot to target/radio-screen.png. README: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {

    @get:Rule(order = 0)
    val host = AndroidHost()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val state = ViewModelProvider(compose.activity)[RadioViewModel::class.java].uiState
        val playing = host.runUntil(30) { state.value.isPlaying }
        // One more second of playback, so the screenshot shows the screen settled in the playing state.
        host.runUntil(1) { false }
        compose.waitForIdle()

        println("Screen: ${if (playing) "playing" else "NOT playing"}, ${state.value}")
        println("DoH stand-in was asked: ${host.doh.asked}")
        println("Stream stand-in was asked: ${host.stream.requests}")

        val file = File("target/radio-screen.png")
        compose.runOnUiThread {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: ${file.absolutePath}")
    }
}
