/*
 * Hosts the app's only Compose screen: after enabling edge-to-edge drawing it builds a dark
 * Material 3 color scheme with four overridden colors and renders RadioScreen on a full-size
 * Surface painted with that scheme's background.
 */
package com.ralnotro

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.ralnotro.ui.RadioScreen
import com.ralnotro.ui.RadioViewModel

class MainActivity : ComponentActivity() {

    /**
     * The delegate creates the view model lazily on first access, inside setContent, and keeps the
     * same instance across configuration changes such as rotation.
     */
    private val viewModel: RadioViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the content is laid out behind the system bars.
        enableEdgeToEdge()

        // Custom Dark Theme matching Radio Punjabi style
        val darkColorScheme = darkColorScheme(
            primary = Color(0xFFFFB300), // Punjabi amber/gold
            secondary = Color(0xFFFF6D00),
            background = Color(0xFF12002B), // Deep cinematic dark
            surface = Color(0xFF1A0938)
        )

        setContent {
            MaterialTheme(colorScheme = darkColorScheme) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    RadioScreen(viewModel = viewModel)
                }
            }
        }
    }
}
