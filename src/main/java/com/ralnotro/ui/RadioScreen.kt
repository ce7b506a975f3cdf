/*
 * Draws the radio's single screen from the view model's state and sends every user action back to
 * it. uiState is collected as Compose state, so each new value recomposes the screen. isPlaying
 * drives the logo's pulse, the equalizer and the Play/Pause label. isBuffering and errorMessage
 * add status lines, and volume and isMuted drive the slider and the mute button. The controller
 * connection starts once when the screen enters composition, and the same context goes to the link
 * buttons.
 */
package com.ralnotro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnotro.ui.components.AudioEqualizer
import com.ralnotro.ui.components.RadioLogo

@Composable
fun RadioScreen(viewModel: RadioViewModel) {
    val context = LocalContext.current
    // collectAsState subscribes for as long as the screen stays composed, and reading through by
    // makes each field read a state read, so a new state value recomposes the readers.
    val uiState by viewModel.uiState.collectAsState()

    // Nothing else connects the controller; the view model ignores any later call.
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect runs once each time the screen enters composition and not on
        // recomposition, so state changes never call connectService again.
        viewModel.connectService(context)
    }

    // Content is drawn edge to edge, so the system bars' insets are kept clear here; the scroll keeps
    // every control reachable on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
    ) {
        RadioLogo(pulsing = uiState.isPlaying)
        Text(text = uiState.stationTitle, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(text = uiState.stationTagline, color = Color.White.copy(alpha = 0.75f), fontSize = 14.sp, textAlign = TextAlign.Center)
        AudioEqualizer(playing = uiState.isPlaying)

        // Buffering and the error are separate checks, so both lines can show at once, and neither
        // hides the controls below.
        if (uiState.isBuffering) {
            Text(text = "Buffering…", color = MaterialTheme.colorScheme.primary, fontSize = 14.sp)
        }
        // A null errorMessage draws nothing; the line appears when the view model sets a message
        // and goes when it clears it.
        uiState.errorMessage?.let { message ->
            Text(text = message, color = MaterialTheme.colorScheme.error, fontSize = 14.sp, textAlign = TextAlign.Center)
        }

        Button(onClick = { viewModel.togglePlayPause() }) {
            Text(text = if (uiState.isPlaying) "Pause" else "Play", fontSize = 18.sp)
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The slider shows uiState.volume rather than a value of its own, so while muted it
            // shows what the view model reports. With no valueRange it spans 0f to 1f, and
            // onValueChange fires on every drag step, not only on release.
            Slider(
                value = uiState.volume,
                onValueChange = { viewModel.setVolume(it) },
                modifier = Modifier.weight(1f)
            )
            TextButton(onClick = { viewModel.toggleMute() }) {
                Text(text = if (uiState.isMuted) "Unmute" else "Mute")
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each link button passes the composition's context so that the view model can start
            // the view intent with it.
            OutlinedButton(onClick = { viewModel.openYouTube(context) }) {
                Text(text = "YouTube", color = Color.White)
            }
            OutlinedButton(onClick = { viewModel.openWebsite(context) }) {
                Text(text = "Website", color = Color.White)
            }
        }
    }
}
