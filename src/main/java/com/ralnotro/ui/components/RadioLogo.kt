/*
 * Draws a square, rounded logo badge with an optional animated yellow glow ring behind it. When
 * pulsing is on, an infinite transition drives a scale factor that grows and shrinks a stroked
 * outline drawn under the badge. The badge itself is fixed in size and holds the radio logo image.
 */
package com.ralnotro.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralnotro.R

@Composable
fun RadioLogo(modifier: Modifier = Modifier, size: Dp = 180.dp, pulsing: Boolean = false) {
    val infiniteTransition = rememberInfiniteTransition(label = "pulseTransition")

    // When pulsing is false, the target equals the initial value, so the scale stays at 1.0 even
    // though the transition keeps running. When true, the scale goes from 1.0 to 1.08 over 1200 ms
    // and back, so a 180dp ring peaks at about 194.4dp.
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 1.0f,
        targetValue = if (pulsing) 1.08f else 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ), label = "pulseScale"
    )

    val glowColor = Color(0xFFFFEA00)
    // The same shape feeds the shadow, clip and border so all three share one outline. The glow
    // ring uses its own 28dp corner radius.
    val logoShape = RoundedCornerShape(24.dp)

    // The outer box takes the full size, and the badge inside is 0.88 of it. With the default
    // 180dp, that is 158.4dp, leaving about 10.8dp on each side for the ring.
    Box(
        modifier = modifier
            .size(size),
        contentAlignment = Alignment.Center
    ) {
        // The ring is emitted before the badge, so it is drawn underneath it.
        if (pulsing) {
            // Glow pulse border animation
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // graphicsLayer scales only the drawing, not the layout, so the pulse
                        // never changes the composable's measured size.
                        scaleX = pulseScale
                        scaleY = pulseScale
                    }
            ) {
                drawRoundRect(
                    color = glowColor.copy(alpha = 0.4f),
                    cornerRadius = CornerRadius(28.dp.toPx()),
                    style = Stroke(width = 6.dp.toPx())
                )
            }
        }

        // Logo Wrapper
        Box(
            modifier = Modifier
                .size(size * 0.88f)
                .shadow(16.dp, logoShape)
                .clip(logoShape)
                .background(Color(0xFFFDD835))
                .border(3.dp, Color(0xFFFFEB3B), logoShape),
            contentAlignment = Alignment.Center
        ) {
            // Fit keeps the image's aspect ratio inside the 8dp inset.
            Image(
                painter = painterResource(id = R.drawable.radio_logo),
                contentDescription = "Radio Punjabi Logo",
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}

@Preview(showBackground = true, backgroundColor = 0xffffffff)
@Composable
fun RadioLogoPreview() {
    // Pulsing is turned on so the preview shows the glow ring.
    RadioLogo(pulsing = true)
}
