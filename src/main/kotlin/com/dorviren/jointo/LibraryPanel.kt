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
internal fun LibraryPanel(state: EditorState, layout: StudioLayout, modifier: Modifier, ui: DeskUi) {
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
                // Motion, effect, light and element cards: a tap drops the card at the playhead
                // (on the canvas centre for an element), a drag drops it on the timeline.
                LibTab.MOTIONS -> MotionsTab(state, ui)
                LibTab.EFFECTS -> FxKind.entries.forEach { k -> LibCard(state, "fx:${k.key}", k.label) }
                LibTab.LIGHT -> {
                    LibCard(state, "light:point", tr("Nokta ışık ekle"))
                    LibCard(state, "light:spot", tr("Spot ışık ekle"))
                }
                LibTab.ELEMENTS -> ElementsTab(state)
                LibTab.SCENES -> ScenesTab(state)
                LibTab.SCENE3D -> Library3DTab(state)
                else -> StudioCaption(layout.libTab.label)
            }
        }
    }
}

/** One library card: [payload] in the form the timeline and [EditorState.dropPayload] take. */
@Composable
internal fun LibCard(state: EditorState, payload: String, label: String) {
    val el = payload.startsWith("el:")
    Text(
        label,
        Modifier.fillMaxWidth().dragSource(payload, label).clickable {
            if (el) state.dropPayload(payload, atX = state.project.width / 2f, atY = state.project.height / 2f)
            else state.dropPayload(payload, state.time, puppet = if (payload.startsWith("motion")) state.selectedPuppet else null)
        }.padding(8.dp),
        color = MaterialTheme.colorScheme.onSurface,
    )
}
