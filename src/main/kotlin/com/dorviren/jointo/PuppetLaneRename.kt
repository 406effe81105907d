package com.dorviren.jointo

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A puppet lane's label while the puppet is renamed ([DeskUi.renaming], set by the lane menu's
 * "Yeniden adlandır…" and a double click on the lane): Enter renames it through [renamePuppet],
 * Esc keeps the old name.
 */
@Composable
internal fun PuppetLaneRename(state: EditorState, ui: DeskUi, lane: Lane, g: Int) {
    Row(
        Modifier.width(LabelW).height(lane.height).padding(start = 12.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RenameField(state.puppetName(g), Modifier.fillMaxWidth()) { n ->
            ui.renaming = -1
            if (n != null) state.renamePuppet(g, n)
        }
    }
}
