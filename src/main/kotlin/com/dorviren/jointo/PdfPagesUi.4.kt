/*
 * Builds parts of a Compose page editor: a lazy list of page thumbnails that can be reordered by
 * dragging, the items of an insert menu, and helpers for a grid's drag and drop. The drag state
 * lives in shared state holders: the dragged index, its offset, and a map of item bounds that each
 * thumbnail records when positioned. The list uses those bounds to size its drag modifier, and
 * pdfPagesGridDropIndex uses them to pick a drop slot. Many small functions each read or write one
 * holder, so lambdas can call them by name.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Create
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.zIndex
import kotlin.math.abs
import kotlin.math.roundToInt

private fun LazyListScope.pagesTabLambda11_1_0(
    st: DocEditorState,
    ts: PdfToolsState,
    cur: Int,
    dragDelegate: MutableState<Int?>,
    heights: SnapshotStateMap<Int, Rect>,
    dragYDelegate: MutableFloatState,
    thumbs: Map<String, PdfBitmap>,
    layout: List<LPage>,
) {
    // Items are keyed by page id, so ids must be unique within st.doc.pages. Each thumbnail stores
    // its bounds in heights under its current index. The item whose index equals dragDelegate is
    // shifted down by the drag offset and gets zIndex 1, so it draws above its neighbours.
    // heightPx falls back to 1f before the first layout. In onDrop, a drag with a known source
    // index moves that page to i, a non-empty file list opens pages at i, and an empty list does
    // nothing. onDragEnd clears both the index and the offset, so no item stays shifted.
    itemsIndexed(st.doc.pages,
        key = { i, p -> pagesTabLambda11_1_0_0(i, p) },
        itemContent = { i, p ->

            PdfPageThumb(p, i, thumbs[p.id], selected = i == cur, orderPos = null, canDelete = true,
                isDragging = false, onSelect = { st.current = i }, onRotate = { a -> PdfPageActions.rotate(p, a) },
                onBlank = { PdfPageActions.blank(st, ts) }, onCut = { PdfPageActions.cut(st, ts, p) },
                onDuplicate = { PdfPageActions.duplicate(st, ts) }, onReplace = { PdfPageActions.replaceOne(st, ts, p) },
                onAddAfter = { PdfPageActions.addAfter(st, ts, i) }, onAddBefore = { PdfPageActions.addBefore(st, ts, i) },
                onDrop = { files, drag ->
                    if (drag) dragDelegate.value?.let { from -> move(st.doc.pages, from, i) }
                    else if (files.isNotEmpty()) PdfPageActions.openPagesHere(st, ts, i, files)
                },
                onCrop = { PdfPageActions.crop(st, ts, p) }, onRemove = { PdfPageActions.remove(st, p) },
                horizontallyAfter = false,
                modifier = Modifier.mouseWheelPassthrough()
                    .onGloballyPositioned { heights[i] = it.boundsInParent() }
                    .then(if (dragDelegate.value == i) Modifier.offset { IntOffset(0, dragYDelegate.floatValue.roundToInt()) }.zIndex(1f)
                    else Modifier)
                    .pdfPageDragMod(
                        index = i,
                        count = st.doc.pages.size,
                        heightPx = heights[i]?.height ?: 1f,
                        onMove = { from, to -> move(st.doc.pages, from, to) },
                        onDragStart = { idx -> dragDelegate.value = idx },
                        onDragMove = { dy -> pagesTabLambda8(dragYDelegate, dy) },
                        onDragEnd = { dragDelegate.value = null; dragYDelegate.floatValue = 0f },
                    ));
        })
}

/**
 * Overwrites the offset rather than adding to it, so each dy from the drag modifier replaces the
 * previous one.
 */
private fun pagesTabLambda8(dragYDelegate: MutableFloatState, dy: Float) {
    dragYDelegate.floatValue = dy
}

/**
 * Each menu handler first calls pagesTabLambda2 with the insert flag and false, then runs its page
 * action.
 */
private fun pagesTabLambda11_0_3_2_0_0(st: DocEditorState, ts: PdfToolsState, insertDelegate: MutableState<Boolean>) {
    pagesTabLambda2(insertDelegate, false)
    PdfPageActions.blank(st, ts)
}

private fun pagesTabLambda11_0_3_2_1_0(st: DocEditorState, ts: PdfToolsState, insertDelegate: MutableState<Boolean>) {
    pagesTabLambda2(insertDelegate, false)
    PdfPageActions.fromFile(st, ts)
}

private fun pagesTabLambda11_0_3_2_2_0(st: DocEditorState, ts: PdfToolsState, insertDelegate: MutableState<Boolean>) {
    pagesTabLambda2(insertDelegate, false)
    PdfPageActions.duplicate(st, ts)
}

// Items of the "insert page" dropdown: blank page, pages from a file, duplicate.
@Composable
private fun ColumnScope.pagesTabLambda11_0_3_2(st: DocEditorState, ts: PdfToolsState, insertDelegate: MutableState<Boolean>) {
    DropdownMenuItem(
        text = { Text(text = "空白页面") },
        onClick = { pagesTabLambda11_0_3_2_0_0(st, ts, insertDelegate) },
        leadingIcon = { Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null
        ) }
    )
    DropdownMenuItem(
        text = { Text(text = "文件...") },
        onClick = { pagesTabLambda11_0_3_2_1_0(st, ts, insertDelegate) },
        leadingIcon = { Icon(
            imageVector = Icons.Default.Create,
            contentDescription = null
        ) }
    )
    DropdownMenuItem(
        text = { Text(text = "同一文档...") },
        onClick = { pagesTabLambda11_0_3_2_2_0(st, ts, insertDelegate) },
        leadingIcon = { Icon(
            imageVector = Icons.Default.AddCircle,
            contentDescription = null
        ) }
    )
}

/**
 * The index is ignored, so a page keeps the same key after it moves.
 */
fun pagesTabLambda11_1_0_0(i: Int, p: DocPage): Any = p.id

/**
 * Getter and setter pair for the three flags held in mods.
 */
fun pagesTabLambda11_1_0_1_1(mods: MutableState<Triple<Boolean, Boolean, Boolean>>): Triple<Boolean, Boolean, Boolean> = mods.value

fun pagesTabLambda11_1_0_1_2(mods: MutableState<Triple<Boolean, Boolean, Boolean>>, value: Triple<Boolean, Boolean, Boolean>) { mods.value = value }

// Slot the dragged page would land in: the nearest page bounds (vertical distance weighs
// three times), or the slot after it when the pointer is right of its centre.
fun pdfPagesGridDropIndex(bounds: SnapshotStateMap<Int, Rect>, drag: MutableState<Int?>,
    dragPos: MutableState<Offset>, st: DocEditorState): Int? {
    // With no drag in progress, there is no slot.
    if (drag.value == null) return null
    val p = dragPos.value
    // Entries whose index is at or beyond the page count are skipped, since the map can keep
    // bounds for indices that no longer exist. Take a pointer at (100,50). A page centred at
    // (90,60) scores 10*3+10=40, and one centred at (20,52) scores 2*3+80=86, so the first page
    // wins. An empty map gives null.
    val nearest = bounds.entries.filter { it.key < st.doc.pages.size }.minByOrNull {
        abs(it.value.center.y - p.y) * 3 + abs(it.value.center.x - p.x) } ?: return null
    // Continuing the example, 100 > 90 gives the first page's index + 1. Results range from 0 to
    // the page count.
    return if (p.x > nearest.value.center.x) nearest.key + 1 else nearest.key
}

/**
 * Raises SheetStack.open while the effect is active and lowers it on dispose, so the count stays
 * balanced across enter and leave.
 */
private fun DisposableEffectScope.pdfPagesGridLambda0_0(): DisposableEffectResult {
    SheetStack.open = SheetStack.open + 1
    return onDispose { SheetStack.open = SheetStack.open - 1 }
}

/**
 * Getter and setter pair for the size value, in the same form as the accessor pairs below for drag
 * index, drag position, drag offset and insert flag.
 */
private fun pdfPagesGridLambda2(sizeDelegate: MutableFloatState): Float = sizeDelegate.floatValue

private fun pdfPagesGridLambda3(sizeDelegate: MutableFloatState, value: Float) { sizeDelegate.floatValue = value }

fun pdfPagesGridLambda6(dragDelegate: MutableState<Int?>): Int? = dragDelegate.value

fun pdfPagesGridLambda7(dragDelegate: MutableState<Int?>, value: Int?) { dragDelegate.value = value }

fun pdfPagesGridLambda9(dragPosDelegate: MutableState<Offset>): Offset = dragPosDelegate.value

fun pdfPagesGridLambda10(dragPosDelegate: MutableState<Offset>, value: Offset) { dragPosDelegate.value = value }

fun pdfPagesGridLambda12(dragOffDelegate: MutableState<Offset>): Offset = dragOffDelegate.value

fun pdfPagesGridLambda13(dragOffDelegate: MutableState<Offset>, value: Offset) { dragOffDelegate.value = value }

private fun pdfPagesGridLambda15(insertDelegate: MutableState<Boolean>): Boolean = insertDelegate.value

private fun pdfPagesGridLambda16(insertDelegate: MutableState<Boolean>, value: Boolean) { insertDelegate.value = value }
