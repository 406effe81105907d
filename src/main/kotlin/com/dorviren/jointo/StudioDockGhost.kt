/*
 * Draws a floating pill under the drag position while a panel is being dragged, using the shared
 * DockDrag state for which panel and where. With no panel set, nothing is composed.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.layers

@Composable
fun DockGhost() {
    val panel = DockDrag.panel ?: return
    // Holds the overlay's own coordinates; it is null in the first pass until layout reports them.
    var me by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Full-size overlay; its coordinates turn the window-space drag position into local space.
    Box(Modifier.fillMaxSize().onGloballyPositioned { me = it }, contentAlignment = Alignment.TopStart) {
    // The pill is skipped until those coordinates exist, so it first shows after the overlay has
    // been laid out.
    me?.let { coords ->
        val local = coords.windowToLocal(DockDrag.pos)
        Row(
            Modifier.offset { IntOffset(local.x.toInt(), local.y.toInt()) }
                .shadow(8.dp, CircleShape, clip = false).clip(CircleShape)
                .background(primaryGradient).padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // No content description is given; the label text beside it names the panel.
            Icon(Icons.Default.layers, null, Modifier.size(14.dp), Color.White)
            Spacer(Modifier.width(6.dp))
            Text(panel.label, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
    }
}
