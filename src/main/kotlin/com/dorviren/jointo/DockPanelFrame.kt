package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A docked panel under its title row. Dragging the title ([dockHeader]) moves the panel under
 * another panel or to a column's side; the row's [DockMenuButton] moves or hides it. The Layers
 * panel draws its own title row and takes both through its header slots, so it is drawn as is.
 */
@Composable
fun DockPanelFrame(p: DeskPanel, modifier: Modifier, panel: @Composable (DeskPanel, Modifier) -> Unit) {
    if (p == DeskPanel.LAYERS) { panel(p, modifier); return }
    val cs = MaterialTheme.colorScheme
    Column(modifier.background(cs.surface)) {
        Row(
            Modifier.fillMaxWidth().height(44.dp).dockHeader(p).padding(start = 16.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(p.label, Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            DockMenuButton(p)
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(cs.outline))
        panel(p, Modifier.weight(1f).fillMaxWidth())
    }
}

/**
 * While a panel is dragged, the canvas's left and right edges take it to that column's foot
 * ("side:left" / "side:right" of [dockDrop]); an empty column can be filled again this way.
 */
@Composable
fun BoxScope.DockSideZones() {
    if (DockDrag.panel == null) return
    DockDropZone("side:${DockSide.LEFT.key}", tr("Sola taşı"),
        Modifier.align(Alignment.CenterStart).width(140.dp).fillMaxHeight())
    DockDropZone("side:${DockSide.RIGHT.key}", tr("Sağa taşı"),
        Modifier.align(Alignment.CenterEnd).width(140.dp).fillMaxHeight())
}
