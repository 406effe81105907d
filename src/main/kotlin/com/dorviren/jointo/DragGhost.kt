package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The label that follows the pointer during a manual drag: a studio item ([StudioDrag]) or a
 * panel ([DockDrag]). Drag positions are in window space, so the ghost subtracts where this layer
 * sits in the window. Draws nothing while no drag runs.
 */
@Composable
fun DragGhost() {
    var origin by remember { mutableStateOf(Offset.Zero) }
    val studio = StudioDrag.payload != null
    val panel = DockDrag.panel
    val title = when {
        studio -> StudioDrag.title
        panel != null -> panel.label
        else -> null
    }
    val pos = if (studio) StudioDrag.pos else DockDrag.pos
    Box(Modifier.fillMaxSize().onGloballyPositioned { origin = it.positionInWindow() }) {
        if (title != null) {
            Text(
                title,
                Modifier.offset { IntOffset((pos.x - origin.x).toInt() + 12, (pos.y - origin.y).toInt() + 12) }
                    .alpha(0.92f).shadow(8.dp, RoundedCornerShape(10.dp)).clip(RoundedCornerShape(10.dp))
                    .background(JointoPurple).padding(horizontal = 12.dp, vertical = 6.dp),
                color = androidx.compose.ui.graphics.Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}
