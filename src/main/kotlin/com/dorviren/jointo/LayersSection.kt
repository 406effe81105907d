/*
 * Builds the layers panel list and the inline field used to rename a layer. LayersSection reads
 * state.tick so it recomposes after edits. It remembers three things across recompositions: which
 * layer is being renamed (-1 for none), the drag in progress, and whether the overflow menu is
 * open. Each row hands its taps to LayerTapHandler and its handle drags to LayerDragState.
 * LayerTapHandler shares the renaming state with LayerNameField. The field saves the name through
 * renameLayer and gives the row back its text through its done callback, which resets renaming to
 * -1.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragIndicator
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.zIndex
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The layer list of the layers panel, top layer first, under the layer actions (add, duplicate,
 * merge down, delete, and the frame-apply menu with the static-layer switch). A tap picks the
 * layer to draw on and a double tap renames it ([LayerTapHandler]); the handle at the left drags
 * it to another place ([LayerDragState] → [moveLayerTo]); the row buttons show or hide it, lock or
 * unlock it and move it up or down. The current layer's opacity and blend mode sit under the list.
 * [ui] and [onLayers] come from the panel and are not needed by the list itself.
 */
@Composable
fun LayersSection(state: EditorState, ui: DeskUi, onLayers: () -> Unit) {
    // Reading tick recomposes the list after every edit.
    state.tick
    val cs = MaterialTheme.colorScheme
    val layers = state.project.layers
    // Holds the index of the layer shown as a name field, or -1 when no layer is. LayerTapHandler
    // sets it, and LayerNameField's done callback clears it.
    val renaming = remember { mutableIntStateOf(-1) }
    // drag.from is the index of the row being dragged, or -1 when none is. drag.dy is how far it
    // has moved in pixels, and drag.step is the last measured row height.
    val drag = remember { LayerDragState() }
    var menu by remember { mutableStateOf(false) }
    // The clamped index keeps the action chips, the apply menu and the opacity section on a real
    // layer, e.g. layerIndex 5 with 3 layers gives 2.
    val cur = state.layerIndex.coerceIn(0, layers.size - 1)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                StudioChipRow(scrollable = true) {
                    JChipBtn(tr("Katman ekle"), false, cs) { state.addLayer() }
                    JChipBtn(tr("Çoğalt"), false, cs) { state.duplicateLayer(cur) }
                    // Index 0 is the bottom layer, so merging down is offered only when a layer
                    // lies below the current one.
                    if (cur > 0) JChipBtn(tr("Aşağı birleştir"), false, cs) { state.mergeDown(cur) }
                    // The delete chip is hidden while only one layer is left.
                    if (layers.size > 1) JChipBtn(tr("Sil"), false, cs) { state.deleteLayer(cur) }
                }
            }
            // The current layer's frame-apply items and its static-layer switch.
            Box {
                IconButton({ menu = true }, Modifier.size(30.dp)) { Icon(Icons.Default.MoreVert, null, Modifier.size(16.dp)) }
                DropdownMenu(menu, onDismissRequest = { menu = false }) {
                    LayerApplyMenuItems(state, cur) { menu = false }
                }
            }
        }
        // Walks the indices from highest to lowest, so the top layer is drawn first, e.g. 3 layers
        // give rows for 2, 1, 0.
        for (i in layers.indices.reversed()) {
            val l = layers[i]
            val sel = i == state.layerIndex
            val dragged = drag.from == i
            // The dragged row gets zIndex 1 so it draws over its neighbours, and it is shifted
            // down by dy. Each row's measured height is written into drag.step. The tap handler is
            // keyed on i, so it restarts when the row's index changes.
            Row(
                Modifier.fillMaxWidth()
                    .then(if (dragged) Modifier.zIndex(1f).offset { IntOffset(0, drag.dy.toInt()) } else Modifier)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (sel) cs.primary.copy(alpha = 0.12f) else cs.surfaceVariant)
                    .onSizeChanged { drag.step = it.height.toFloat() }
                    .pointerInput(i, LayerTapHandler(state, i, renaming)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Default.DragIndicator, null,
                    Modifier.size(22.dp).pointerInput(i, layers.size) {
                        // targetPos returns a list position counted from the top. Subtracting it
                        // from size - 1 turns it back into a layer index, e.g. 4 layers and
                        // position 0 give index 3. The drag state is reset before moveLayerTo, so
                        // the row stops being offset. Each move is consumed so other pointer
                        // handlers do not act on it.
                        detectVerticalDragGestures(
                            onDragStart = { drag.from = i; drag.dy = 0f },
                            onDragEnd = {
                                val to = layers.size - 1 - drag.targetPos(layers.size)
                                drag.from = -1; drag.dy = 0f
                                state.moveLayerTo(i, to)
                            },
                            onDragCancel = { drag.from = -1; drag.dy = 0f },
                        ) { ch, d -> ch.consume(); drag.dy += d }
                    },
                    tint = cs.onSurfaceVariant,
                )
                // While this row is being renamed, the field takes the place of the name text.
                // Static layers show a pin before their name, and hidden layers use the dimmer
                // colour.
                if (renaming.intValue == i) LayerNameField(state, i, l.name) { renaming.intValue = -1 }
                else Text(
                    (if (l.isStatic) "📌 " else "") + l.name, Modifier.weight(1f), fontSize = 13.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                    color = if (l.visible) cs.onSurface else cs.onSurfaceVariant,
                )
                // pushUndo runs before the flip, so the undo entry keeps the old visibility.
                // touchAll follows the change.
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
                // Up means the next higher index, so it is disabled on the top layer (size - 1).
                // Down is disabled on layer 0.
                IconButton({ state.moveLayer(i, 1) }, Modifier.size(30.dp), enabled = i < layers.size - 1) {
                    Icon(Icons.Default.KeyboardArrowUp, tr("Yukarı taşı"), Modifier.size(16.dp))
                }
                IconButton({ state.moveLayer(i, -1) }, Modifier.size(30.dp), enabled = i > 0) {
                    Icon(Icons.Default.KeyboardArrowDown, tr("Aşağı taşı"), Modifier.size(16.dp))
                }
            }
        }
        // setLayerOpacity runs on every slider change. studioCommit runs once when the slider is
        // released. The value range is 0 to 1, shown through pct.
        layers.getOrNull(cur)?.let { l ->
            StudioSlider(tr("Opaklık"), l.opacity, 0f..1f, ::pct, onCommit = { studioCommit(state) }) { state.setLayerOpacity(cur, it) }
            StudioChipRow(scrollable = true) {
                // One chip per LayerBlend entry; the current layer's mode is the highlighted one.
                LayerBlend.entries.forEach { b -> DeskChip(b.label, l.blend == b) { state.setLayerBlend(cur, b) } }
            }
        }
    }
}

/** The name field of a layer being renamed: Enter or leaving the field renames it ([renameLayer]), Esc keeps the name. */
@Composable
private fun RowScope.LayerNameField(state: EditorState, i: Int, name: String, done: () -> Unit) {
    // The whole name starts selected, so typing replaces it at once.
    var text by remember { mutableStateOf(TextFieldValue(name, TextRange(0, name.length))) }
    val focus = remember { FocusRequester() }
    var focused by remember { mutableStateOf(false) }
    // Keyed on Unit, so focus is requested once, when the field first appears.
    LaunchedEffect(Unit) { focus.requestFocus() }
    // focused keeps the previous focus state. Only a change from focused to unfocused saves the
    // name, so the unfocused callback that can arrive before focus is gained does not rename
    // anything.
    OutlinedTextField(
        text, { text = it },
        Modifier.weight(1f).focusRequester(focus)
            .onFocusChanged { f -> if (focused && !f.isFocused) { state.renameLayer(i, text.text); done() }; focused = f.isFocused }
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) false
                else when (e.key) {
                    // Only KeyDown is handled, so a key press acts once and not again on release.
                    // Returning true keeps the key from reaching the text field.
                    Key.Enter, Key.NumPadEnter -> { state.renameLayer(i, text.text); done(); true }
                    // focused is cleared before done, so the focus loss that follows is not taken
                    // as a commit and the old name stays.
                    Key.Escape -> { focused = false; done(); true }
                    else -> false
                }
            },
        singleLine = true,
        textStyle = MaterialTheme.typography.bodySmall,
    )
}
