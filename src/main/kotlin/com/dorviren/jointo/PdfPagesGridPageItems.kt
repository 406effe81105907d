/*
 * Builds the page-thumbnail grid for a PDF document editor and the handlers the grid uses for keys
 * and for its insert menu. Each grid item records its on-screen bounds by page index and tracks
 * hover. It also handles selection clicks with Shift or Ctrl/Meta and drag gestures. The drag
 * index, offset and position are shared with the caller through MutableState, as are the bounds
 * map and the ts.pageSel selection. The caller supplies the drop target index and the thumbnails,
 * both keyed by index.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

/**
 * Returns true when the key was handled and false otherwise. Delete and Backspace are checked
 * first, so they delete whether or not a command modifier is held.
 */
private fun handleGridKey(
    st: DocEditorState,
    ts: PdfToolsState,
    k: Key?,
    cmd: Boolean,
): Boolean = when {
    (k == Key.Delete || k == Key.Backspace) -> { PdfPageActions.delete(st, ts); true }
    // Replaces the selection with every page index, so four pages give 0..3.
    cmd && k == Key.A -> { ts.pageSel.clear(); ts.pageSel.addAll(st.doc.pages.indices); true }
    // The selection holds indices, not page ids, so it is cleared after undo; the same indices may
    // name other pages once undo has run.
    cmd && k == Key.Z -> { st.undo(); ts.pageSel.clear(); true }
    // Setting ts.grid to false leaves grid mode.
    k == Key.Escape -> { ts.grid = false; true }
    else -> false
}

@Composable
private fun ColumnScope.insertMenuItems(st: DocEditorState, ts: PdfToolsState, insert: MutableState<Boolean>) {
    // Each entry closes the insert menu before it runs its page action.
    DropdownMenuItem(
        text = { Text("Blank page") },
        onClick = { insert.value = false; PdfPageActions.blank(st, ts) },
    )
    DropdownMenuItem(
        text = { Text("From file…") },
        onClick = { insert.value = false; PdfPageActions.fromFile(st, ts) },
    )
}

// Thumbnail size slider callback.
internal fun setGridSize(size: MutableFloatState, value: Float) {
    size.floatValue = value
}

@OptIn(ExperimentalComposeUiApi::class)
fun LazyGridScope.gridPageItems(
    st: DocEditorState,
    ts: PdfToolsState,
    bounds: SnapshotStateMap<Int, Rect>,
    drop: Int?,
    drag: MutableState<Int?>,
    dragOff: MutableState<Offset?>,
    dragPos: MutableState<Offset?>,
    thumbs: Map<Int, ImageBitmap?>,
) {
    // Items are keyed by page id, so remembered state stays with a page when pages are reordered,
    // while i is its current index for the selection, bounds and thumbs.
    itemsIndexed(st.doc.pages, key = { _, p -> p.id }) { i, p ->
        val mods = remember { mutableStateOf(false to false) }
        val source = remember { MutableInteractionSource() }
        val hover = source.collectIsHoveredAsState()
        // Highlight the selected page and the page the dragged thumb overlaps.
        val marked = i in ts.pageSel || drop == i
        Box(
            Modifier
                .onGloballyPositioned { bounds[i] = it.boundsInRoot() }
                .hoverable(source)
                .onPointerEvent(PointerEventType.Press) {
                    // The press event arrives before clickable fires on release, so the click
                    // below reads the modifiers of this same press. Cmd counts Ctrl or Meta.
                    val km = it.keyboardModifiers
                    setModsValue(mods, km.isShiftPressed to (km.isCtrlPressed || km.isMetaPressed))
                }
                .clickable {
                    // With selection {1,3}, a plain click on 5 gives {5}, a Cmd-click on 3 gives
                    // {1}, and a Cmd-click or Shift-click on 5 gives {1,3,5}.
                    val (shift, cmd) = modsValue(mods)
                    if (!shift && !cmd) ts.pageSel.clear()
                    if (cmd && i in ts.pageSel) ts.pageSel.remove(i) else ts.pageSel.add(i)
                }
                .pointerInput(i) {
                    // Drag start records this index and the start point and zeroes the offset.
                    // Each drag step adds its delta to the offset, and both end and cancel reset
                    // all three states to null.
                    detectDragGestures(
                        onDragStart = { drag.value = i; dragPos.value = it; dragOff.value = Offset.Zero },
                        onDrag = { change, delta ->
                            change.consume()
                            dragOff.value = (dragOff.value ?: Offset.Zero) + delta
                        },
                        onDragEnd = { drag.value = null; dragOff.value = null; dragPos.value = null },
                        onDragCancel = { drag.value = null; dragOff.value = null; dragPos.value = null },
                    )
                }
                .graphicsLayer {
                    // The dragged thumb follows the pointer.
                    val off = dragOff.value
                    // Only the item whose index equals drag.value is shifted, by the offset
                    // accumulated since the drag started.
                    if (drag.value == i && off != null) {
                        translationX = off.x
                        translationY = off.y
                    }
                }
                .border(
                    if (marked || hoverValue(hover)) 2.dp else 1.dp,
                    if (marked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                )
        ) {
            // Nothing is drawn until thumbs holds a non-null bitmap for this index.
            thumbs[i]?.let { Image(it, contentDescription = null, modifier = Modifier.fillMaxSize()) }
        }
    }
}

/**
 * Reads the (shift, cmd) pair that setModsValue stored on press.
 */
fun modsValue(mods: MutableState<Pair<Boolean, Boolean>>): Pair<Boolean, Boolean> = mods.value

fun setModsValue(mods: MutableState<Pair<Boolean, Boolean>>, pair: Pair<Boolean, Boolean>) {
    mods.value = pair
}

fun hoverValue(hover: State<Boolean>): Boolean = hover.value
