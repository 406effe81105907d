package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One slot of the skin creator's slot grid: the slot's image (or a plus while it is empty), framed
 * in purple while the slot is selected. A click selects the slot and, when it has no image of its
 * own (empty or mirrored), asks for one; a file dropped on the tile becomes the slot's image
 * (only the first of several).
 */
@Composable
fun SkinSlotTile(edit: SkinEdit, slot: String, modifier: Modifier = Modifier) {
    val cs = MaterialTheme.colorScheme
    val part = edit.skin.part(slot)
    val selected = edit.slot == slot
    Box(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(cs.surfaceVariant)
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) JointoPurple else cs.outline,
                RoundedCornerShape(12.dp),
            )
            .externalFileDrop(true) { files -> files.firstOrNull()?.let { edit.setImage(slot, it) } }
            .clickable {
                edit.slot = slot
                // A cancelled dialog leaves the slot as it was.
                if (part == null || part.mirror)
                    FileDialogs.open(SkinSlots.label(slot), FileDialogs.IMAGES)?.let { edit.setImage(slot, it) }
            },
        contentAlignment = Alignment.Center,
    ) {
        if (part != null) PartThumb(part.src, part.mirror, Modifier.fillMaxSize().padding(6.dp))
        else Icon(Icons.Default.Add, null, tint = cs.onSurfaceVariant)
        if (part?.mirror == true) {
            Text(tr("aynalı"), fontSize = 9.sp, color = cs.onSurfaceVariant,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 2.dp))
        }
    }
}
