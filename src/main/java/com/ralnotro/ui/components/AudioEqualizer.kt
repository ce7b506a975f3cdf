/*
 * Draws a small animated equalizer of four rounded bars in a bottom-aligned row. One infinite
 * transition drives four float animations, each swinging between its own two height fractions with
 * a reversing tween of its own length, so the bars move out of step. When not playing, every bar
 * is drawn at a fixed 0.2 fraction, while the animations keep running.
 */
package com.ralnotro.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun AudioEqualizer(
    playing: Boolean,
    modifier: Modifier = Modifier,
    color: Color = Color(0xFFFFB300),
    maxHeight: Dp = 28.dp,
    barWidth: Dp = 4.dp,
) {
    val infiniteTransition = rememberInfiniteTransition(label = "equalizer")

    // Adds one reversing animation to the shared transition; the four calls below must stay
    // unconditional and in fixed order across recompositions.
    @Composable
    fun bar(initial: Float, target: Float, duration: Int, label: String) =
        infiniteTransition.animateFloat(
            initialValue = initial,
            targetValue = target,
            animationSpec = infiniteRepeatable(
                animation = tween(duration, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = label,
        )

    // This bar rises from 0.2 to full height over 400 ms, then falls back over another 400 ms.
    val h1 by bar(0.2f, 1.0f, 400, "h1")
    val h2 by bar(0.6f, 0.3f, 550, "h2")
    val h3 by bar(0.3f, 0.9f, 350, "h3")
    val h4 by bar(0.8f, 0.2f, 600, "h4")

    // Selection happens here, so stopping playback snaps the bars to 0.2 at once.
    val heights = listOf(
        if (playing) h1 else 0.2f,
        if (playing) h2 else 0.2f,
        if (playing) h3 else 0.2f,
        if (playing) h4 else 0.2f,
    )

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Each fraction scales maxHeight; with the defaults, 0.2 gives a 5.6 dp bar.
        heights.forEach { fraction ->
            Box(
                modifier = Modifier
                    .width(barWidth)
                    .height(maxHeight * fraction)
                    .clip(RoundedCornerShape(2.dp))
                    .background(color),
            )
        }
    }
}
