package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The library column: one tab chip per [LibTab] over the chosen tab's content. */
@Composable
internal fun LibraryPanel(state: EditorState, layout: StudioLayout, modifier: Modifier) {
    Column(modifier.background(MaterialTheme.colorScheme.surface).padding(12.dp)) {
        StudioChipRow(scrollable = true) {
            LibTab.entries.forEach { t -> DeskChip(t.label, layout.libTab == t) { layout.show(t) } }
        }
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(top = 10.dp)) {
            when (layout.libTab) {
                LibTab.PUPPETS -> PuppetKind.entries.forEach { k ->
                    val ok = !k.pro || Pro.active
                    Text(
                        k.label,
                        Modifier.fillMaxWidth().clickable(enabled = ok) { state.addPuppet(k) }.padding(8.dp),
                        color = if (ok) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                LibTab.SOUNDS -> StudioSoundsTab(state)
                LibTab.SCENE3D -> Library3DTab(state)
                else -> StudioCaption(layout.libTab.label)
            }
        }
    }
}
