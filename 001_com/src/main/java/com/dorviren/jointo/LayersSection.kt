package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The layer list of the layers panel, top layer first: a tap picks the layer to draw on; the row
 * buttons show or hide it, lock or unlock it and move it up or down. [ui] and [onLayers] come
 * from the panel and are not needed by the list itself.
 */
@Composable
fun LayersSection(state: EditorState, ui: DeskUi, onLayers: () -> Unit) {
    // Reading tick recomposes the list after every edit.
    state.tick
    val cs = MaterialTheme.colorScheme
    val layers = state.project.layers
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        for (i in layers.indices.reversed()) {
            val l = layers[i]
            val sel = i == state.layerIndex
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                    .background(if (sel) cs.primary.copy(alpha = 0.12f) else cs.surfaceVariant)
                    .clickable { state.setLayerIndex(i) }
                    .padding(start = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    l.name, Modifier.weight(1f), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                    color = if (l.visible) cs.onSurface else cs.onSurfaceVariant,
                )
                IconButton({
                    state.pushUndo(); l.visible = !l.visible; state.touchAll()
                }, Modifier.size(30.dp)) {
                    Icon(if (l.visible) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                        tr(if (l.visible) "Gizle" else "Göster"), Modifier.size(16.dp))
                }
                IconButton({ state.toggleLock(i) }, Modifier.size(30.dp)) {
                    Icon(if (l.locked) Icons.Default.Lock else Icons.Default.LockOpen,
                        tr(if (l.locked) "Kilidi aç" else "Kilitle"), Modifier.size(16.dp))
                }
                IconButton({ state.moveLayer(i, 1) }, Modifier.size(30.dp), enabled = i < layers.size - 1) {
                    Icon(Icons.Default.KeyboardArrowUp, tr("Yukarı taşı"), Modifier.size(16.dp))
                }
                IconButton({ state.moveLayer(i, -1) }, Modifier.size(30.dp), enabled = i > 0) {
                    Icon(Icons.Default.KeyboardArrowDown, tr("Aşağı taşı"), Modifier.size(16.dp))
                }
            }
        }
    }
}
