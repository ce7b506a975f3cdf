/*
 * Renders the app's radio logo as a launcher icon inside different mask shapes for a design-time
 * Compose preview. A single helper draws one labelled icon tile for a given shape, and the preview
 * function lays out three such tiles side by side.
 */
package com.ralnotro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnotro.R

@Composable
fun AdaptiveIconShapePreview(title: String, shape: Shape, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = title, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
        // Clipping comes before the background, so the yellow fill takes the mask's outline. The
        // border gets the same shape so its outline matches the mask.
        Box(
            modifier = Modifier
                .size(90.dp)
                .clip(shape)
                .background(Color(0xFFFFF176))
                .border(1.dp, Color(0xFFE0E0E0), shape),
            contentAlignment = Alignment.Center
        ) {
            // The 18dp padding on each side of the 90dp box leaves a 54dp area. Fit scales the
            // logo to lie within that area, keeping its aspect ratio.
            Image(
                painter = painterResource(id = R.drawable.radio_logo),
                contentDescription = "Launcher Icon",
                modifier = Modifier.fillMaxSize().padding(18.dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}

@Preview
@Composable
fun AppLauncherIconPreview() {
    // SpaceEvenly spreads any spare width of the row evenly around the three tiles.
    Row(
        modifier = Modifier.padding(16.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        AdaptiveIconShapePreview("Circle Mask", CircleShape)
        // A 22dp corner radius on the 90dp tile gives a rounded square. The 10dp radius on the
        // next line keeps it closer to a plain square.
        AdaptiveIconShapePreview("Squircle Mask", RoundedCornerShape(22.dp))
        AdaptiveIconShapePreview("Square Mask", RoundedCornerShape(10.dp))
    }
}
