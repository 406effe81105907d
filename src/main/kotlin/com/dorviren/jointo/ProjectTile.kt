/*
 * Draws one project card whose local state switches between three things: hover shows the
 * favourite star, the overflow menu lists the actions, and editing swaps the name label for a text
 * field. Only the "Tamam" tap passes a new name to the caller, and every menu item closes the menu
 * before doing its work.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A project in the home grids: its first frame, name and age, the favourite star, and a menu to
 * open it in a window of its own ([AppActivities.onSwitch]), rename (in place), duplicate, share,
 * delete and move to another company ([MoveToCompanyItems]). A tap on the card calls [open],
 * except while the name is being edited.
 */
@Composable
fun ProjectTile(
    project: Project, open: () -> Unit, delete: () -> Unit, rename: (String) -> Unit,
    duplicate: () -> Unit, share: () -> Unit,
) {
    // The same interaction source feeds hoverable on the whole card and this hover state, so
    // hovering anywhere on the card reaches FavStar.
    val source = remember { MutableInteractionSource() }
    val hover by source.collectIsHoveredAsState()
    var menu by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    // Keyed on project.id so that a tile reused for another project starts from that project's
    // name. A rename of the same project does not reset the draft; the rename item reseeds it
    // instead.
    var name by remember(project.id) { mutableStateOf(project.name) }
    Column(
        Modifier.fillMaxWidth().hoverable(source).clip(RoundedCornerShape(16.dp)).background(Color.White)
            .border(1.dp, HomeColors.cardLine, RoundedCornerShape(16.dp)).clickable(enabled = !editing, onClick = open).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Box {
            // The thumbnail keeps the project's width-to-height ratio, and coerceAtLeast(1) guards
            // against a zero height. For example, 1920 by 0 gives a ratio of 1920f.
            RecentThumb(RecentEntry(project, null, project.updatedAt),
                Modifier.fillMaxWidth().aspectRatio(project.width.toFloat() / project.height.coerceAtLeast(1)).clip(RoundedCornerShape(12.dp)))
            FavStar(project.id, hover, Modifier.align(Alignment.TopEnd).padding(6.dp))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Tapping "Tamam" leaves edit mode and hands the field text to rename as typed,
                // without trimming.
                if (editing) OutlinedTextField(name, { name = it }, singleLine = true,
                    trailingIcon = { Text(tr("Tamam"), Modifier.clickable { editing = false; rename(name) }.padding(8.dp), color = JointoPurple) })
                else HText(project.name, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // The age line stays visible in both modes and is worked out from updatedAt.
                HText(relativeTime(project.updatedAt), fontSize = 12.sp, color = HomeColors.muted)
            }
            Box {
                IconButton(onClick = { menu = true }) { Icon(Icons.Filled.MoreVert, tr("Daha fazla"), tint = HomeColors.muted) }
                // DropdownMenu does not close itself when an item is clicked, so each item below
                // sets menu to false itself. This handler covers outside taps and back.
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(text = { Text(tr("Aç")) }, onClick = { menu = false; open() })
                    // A window of its own for the project (the start's pinned windows).
                    DropdownMenuItem(text = { Text(tr("Ayrı pencerede aç")) }, onClick = { menu = false; AppActivities.onSwitch(project.id) })
                    // Copies the current name into the draft each time editing begins, so text
                    // from an earlier edit that was never confirmed does not come back.
                    DropdownMenuItem(text = { Text(tr("Yeniden adlandır")) }, onClick = { menu = false; name = project.name; editing = true })
                    DropdownMenuItem(text = { Text(tr("Çoğalt")) }, onClick = { menu = false; duplicate() })
                    DropdownMenuItem(text = { Text(tr("Paylaş")) }, onClick = { menu = false; share() })
                    DropdownMenuItem(text = { Text(tr("Sil"), color = JointoDanger) }, onClick = { menu = false; delete() })
                    // With two companies or more, the project can move to another one.
                    MoveToCompanyItems(project.id, project.company) { menu = false }
                }
            }
        }
    }
}
