/*
 * Lays out the skin editor's slot tiles in a flow row, in SLOT_ORDER order, reading each slot's
 * part from edit.skin and writing back through edit.slot and edit.setImage. Clicking a tile
 * selects its slot and, for an empty or mirrored slot, also opens an image dialog. Dropping files
 * onto a tile sets the first file as that slot's image without changing the selection.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Tiles of the skin options row, one per slot: the slot's image area,
// its drop and click handling, and its label.
@Composable
private fun FlowRowScope.SkinOptionsItem(
    edit: SkinEdit,
    cs: ColorScheme,
) {
    // part and selected are vals declared inside the loop, so each tile's click and drop lambdas
    // capture their own slot and part.
    for (slot in SLOT_ORDER) {
        val part = edit.skin.part(slot)
        val selected = edit.slot == slot
        // The 108dp width less 8dp padding on each side leaves a 92dp square image box; the
        // selected slot gets a 2dp purple border, every other slot a 1dp outline.
        Column(
            modifier = Modifier
                .width(108.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(cs.surface)
                .border(
                    if (selected) 2.dp else 1.dp,
                    if (selected) JointoPurple else cs.outline,
                    RoundedCornerShape(16.dp)
                )
                .externalFileDrop(true) { files ->
                    files.firstOrNull()?.let { edit.setImage(slot, it) }
                }
                .clickable {
                    // Selection is set before the dialog, so the slot stays selected even when the
                    // dialog gives no file; a filled, non-mirrored slot is only selected.
                    edit.slot = slot
                    // Empty or mirrored slots ask for an image of their own
                    if (part == null || part.mirror) {
                        // A null result skips setImage and keeps the slot's current part.
                        FileDialogs.open(SkinSlots.label(slot), FileDialogs.IMAGES)?.let {
                            edit.setImage(slot, it)
                        }
                    }
                }
                .padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(cs.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                if (part != null) {
                    // The mirror flag is passed through to the thumbnail; the extra 6dp padding
                    // leaves an 80dp drawing area inside the 92dp box.
                    PartThumb(part.src, part.mirror, Modifier.fillMaxSize().padding(6.dp))
                } else {
                    Icon(Icons.Default.Add, null, tint = cs.onSurfaceVariant)
                }
            }
            Spacer(Modifier.height(6.dp))
            Text(
                SkinSlots.label(slot),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // For a null part the comparison with true is false, so the caption appears only for
            // mirrored parts.
            if (part?.mirror == true) {
                Text(tr("aynalı"), fontSize = 10.sp, color = cs.onSurfaceVariant)
            }
        }
    }
}
