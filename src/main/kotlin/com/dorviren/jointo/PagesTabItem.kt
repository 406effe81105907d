/*
 * Renders one page's entry in a reorderable thumbnail list: an optional drop-indicator bar, a
 * clickable thumbnail, and a caption with the page number, a repeat count and an annotation count.
 * Every item shares `dragState` (the index being dragged, or null) and `dragYState` (the
 * accumulated vertical drag offset), and each one writes its measured height into `heights`, so
 * any item can work out the slot a drag would land in. When a drag ends, the offset becomes a
 * target slot, `st.movePage` is called and `ts.pageSel` is cleared. A plain click navigates with
 * `PdfToolsUi.goTo`, and a click with Ctrl or Shift held toggles the page in `ts.pageSel`.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/** One page thumbnail in the pages tab list, with drag-to-reorder and selection. */
class PagesTabItem(
    private val items: List<DocPage>,
    private val ts: PdfToolsState,
    private val cur: Int,
    private val st: DocEditorState,
    private val dragState: MutableState<Int?>,
    private val heights: SnapshotStateMap<Int, Float>,
    private val dragYState: MutableFloatState,
    private val thumbs: Map<Int, ImageBitmap>,
    private val layout: List<LPage>
) {
    /**
     * Draws the entry for `index`, which must be a valid position in `items`. `thumbs` and
     * `layout` are looked up by that same index.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        val selected = index in ts.pageSel
        val current = cur == index
        // Keyboard modifiers held at the last press on this page
        val modsState = remember { mutableStateOf(Triple(false, false, false)) }
        // When no drag is in progress, `from` and `target` are both null and no item draws the
        // indicator bar.
        val from = dragState.value
        // Slot the dragged page would land in at the current drag offset
        val target = from?.let {
            (it + (dragYState.floatValue / ((heights[it] ?: 1f) + 10f)).roundToInt()).coerceIn(
                0,
                st.doc.pages.size - 1
            )
        }
        // Each item stores its laid-out height under its index. Drag math falls back to 1f for
        // pages that have not been measured yet.
        Column(
            Modifier
                .fillMaxWidth()
                .onGloballyPositioned { coords ->
                    heights[index] = coords.size.height.toFloat()
                }
                .onPointerEvent(PointerEventType.Press) { e ->
                    val m = e.keyboardModifiers
                    // The modifiers are captured on press because `clickable`'s onClick gets no
                    // event to read them from. The click handler below reads this stored value.
                    modsState.value = Triple(m.isCtrlPressed, m.isShiftPressed, m.isAltPressed)
                }
                .pointerInput(index, st.doc.pages.size) {
                    // Keying on index and page count restarts the gesture detector when either
                    // changes, so the callbacks never act on a stale index.
                    detectDragGestures(
                        onDragStart = {
                            dragState.value = index
                            dragYState.floatValue = 0f
                        },
                        onDragEnd = {
                            if (dragState.value == index) {
                                // The slot pitch is the item height plus 10. For example, dragging
                                // index 2 with height 90 by 260 px gives 2 + round(260 / 100) = 5,
                                // clamped to the last page index.
                                val h = heights[index] ?: 1f
                                val to = (index + (dragYState.floatValue / (h + 10f)).roundToInt())
                                    .coerceIn(0, st.doc.pages.size - 1)
                                // If the drop lands back on the same index, nothing moves and the
                                // selection is kept.
                                if (to != index) {
                                    st.movePage(index, to)
                                    // The selection is cleared after a move because the stored
                                    // indices would now refer to shifted pages.
                                    ts.pageSel.clear()
                                }
                                // Resetting the shared state ends the drag for every item, which
                                // removes the indicator bar and the offset.
                                dragState.value = null
                                dragYState.floatValue = 0f
                            }
                        },
                        onDragCancel = {
                            if (dragState.value == index) {
                                // A cancelled drag resets the shared state without moving any
                                // page.
                                dragState.value = null
                                dragYState.floatValue = 0f
                            }
                        },
                        onDrag = { change, d ->
                            change.consume()
                            if (dragState.value == index) dragYState.floatValue += d.y
                        }
                    )
                }
                .graphicsLayer {
                    // Only the dragged item is shifted, and only visually. Its layout slot and
                    // recorded height stay put, so the other items do not reflow during the drag.
                    if (dragState.value == index) translationY = dragYState.floatValue
                },
            horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
        ) {
            // The bar appears above the item whose index equals the computed target. No bar is
            // shown while the target is still the starting slot.
            if (target != null && from != null && target == index) {
                if (target != from) Box(
                    Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(DocUi.sel)
                )
            }
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio((p.wMm / p.hMm).coerceIn(0.3f, 3f))
                    .shadow(
                        if (current || selected) 5.dp else 2.dp,
                        RoundedCornerShape(4.dp)
                    )
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color.White)
                    .border(
                        if (selected || current) 2.5.dp else 1.dp,
                        if (selected) DocUi.sel else if (current) DocUi.sel.copy(0.45f) else DocUi.line,
                        RoundedCornerShape(4.dp)
                    )
                    .clickable(onClick = {
                        val (ctrl, shift, _) = modsState.value
                        when {
                            // Ctrl or Shift toggles this single page in the selection, and Alt has
                            // no effect. Any other click goes to the page and leaves the selection
                            // unchanged.
                            ctrl || shift ->
                                if (index in ts.pageSel) ts.pageSel.remove(index) else ts.pageSel.add(index)

                            else -> PdfToolsUi.goTo(st, index)
                        }
                    }), contentAlignment = androidx.compose.ui.Alignment.TopStart
            ) {
                // Until a thumbnail exists for this index, the box stays plain white.
                thumbs[index]?.let { Image(it, null, Modifier.fillMaxSize()) }

            }
            // Only elements of type `DocAnnot` count toward the comment badge.
            val n = p.elements.count { it is DocAnnot }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                horizontalArrangement =
                    Arrangement.Center
            ) {
                Text(
                    (index + 1).toString(), fontSize = 11.sp,
                    color = if (selected) DocUi.sel else DocUi.muted,
                    fontWeight = if (current || selected) FontWeight.ExtraBold else FontWeight.Normal
                )
                // Counts the layout entries that take this page as their source. With three such
                // entries, the caption shows " (+2)".
                val srcCount =
                    layout.count { e -> e.src == index }
                if (srcCount > 1) Text(
                    " (+${srcCount - 1})",
                    fontSize =
                        10.sp, color =
                        DocUi.muted
                )
                // The comment icon and its count appear only when the page has at least one
                // annotation.
                if (n > 0) {
                    Spacer(Modifier.width(5.dp)); Icon(
                    PdfIcons.comment,
                    null, Modifier.size(11.dp), tint =
                        Color(0xFFE0A030)
                ); Text(
                    n.toString(),
                    fontSize = 10.sp,
                    color = DocUi.muted
                )
                }
            }
        }
    }
}
