package com.dorviren.jointo

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

/**
 * A soft raised card: a faint purple-tinted shadow of [elevation] around [shape]. At 0 dp the card
 * lies flat (the callers use that for the selected tile). The content is not clipped; callers clip
 * and fill after it.
 */
fun Modifier.neuCard(shape: Shape, elevation: Dp): Modifier =
    this.shadow(
        elevation, shape, clip = false,
        ambientColor = Color(0xFF201B38).copy(alpha = 0.10f),
        spotColor = JointoPurple.copy(alpha = 0.16f),
    )
