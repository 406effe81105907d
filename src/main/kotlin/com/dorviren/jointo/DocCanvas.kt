/*
 * Shows a document's laid-out pages in a lazy, horizontally scrollable column and turns Ctrl/Cmd +
 * wheel into zoom steps that keep the point under the pointer still. DocCanvas puts an
 * initial-pass pointer handler in front of the list and passes wheel events to onCanvasScroll. It
 * leaves the content to canvasBox, which writes the viewport size, a viewport-centre lookup, a
 * one-time fit zoom and requested scrolls into the shared DocEditorState. The helpers at the end
 * read and write small state holders and hit-test page elements and PDF text blocks in page
 * coordinates.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.pow

// Density of the current draw scope
fun DrawScope.density() = drawContext.density.density

/**
 * Stores the canvas's vertical extent in window coordinates; it is called from
 * onGloballyPositioned, so the values are refreshed after each placement.
 */
private fun DocEditorState.setCanvasBounds(c: LayoutCoordinates) {
    val p = c.positionInWindow()
    canvasTop = p.y
    canvasBottom = p.y + c.size.height
}

// Ctrl/Cmd + wheel zooms around the pointer.
private fun DocEditorState.onCanvasScroll(
    list: LazyListState, hs: androidx.compose.foundation.ScrollState,
    scope: kotlinx.coroutines.CoroutineScope, e: PointerEvent,
) {
    val mods = e.keyboardModifiers
    if (!(mods.isCtrlPressed || mods.isMetaPressed)) return
    val ch = e.changes.firstOrNull() ?: return
    val dy = ch.scrollDelta.y
    if (dy == 0f) return
    ch.consume()
    val oldZ = zoom
    // Exponential step, e.g. dy = 1 gives 1.0018^-60 ≈ 0.898 (zoom out about 10%) and dy = -1
    // gives about 1.114; the clamp limits one large wheel delta to 0.80..1.25.
    val factor = 1.0018.pow(-dy.toDouble() * 60).toFloat().coerceIn(0.80f, 1.25f)
    val newZ = (oldZ * factor).coerceIn(DocZoom.MIN, DocZoom.MAX)
    // When the DocZoom clamp leaves the zoom unchanged at a limit, the scroll positions are left
    // untouched too.
    if (kotlin.math.abs(newZ - oldZ) < 0.0001f) return
    val py = ch.position.y
    val px = ch.position.x
    // The page under the pointer is found with the pre-zoom offsets, which the anchoring below
    // depends on.
    val info = list.layoutInfo.visibleItemsInfo.firstOrNull {
        py >= it.offset && py < it.offset + it.size
    }
    zoom = newZ
    val ratio = newZ / oldZ
    // The content x under the pointer is hs.value + px; after scaling it is that times ratio, and
    // subtracting px keeps it at the same screen x, e.g. (100 + 200) * 1.5 - 200 = 250.
    val newHScroll = (hs.value + px) * ratio - px
    // Both scroll calls suspend, so they run in the composition's coroutine scope after zoom has
    // been set.
    scope.launch {
        // keep the point under the pointer in place after zooming
        if (info != null) list.scrollToItem(info.index, ((py - info.offset) * ratio - py).toInt())
        hs.scrollTo(newHScroll.toInt())
    }
}

@Composable
private fun canvasBox(
    st: DocEditorState, list: LazyListState, layout: List<LPage>, density: Float,
    hs: androidx.compose.foundation.ScrollState, boxScope: androidx.compose.foundation.layout.BoxWithConstraintsScope) {
    // The viewport size is written on every recomposition of the box, so it follows resizes.
    st.viewW = boxScope.maxWidth.value
    st.viewH = boxScope.maxHeight.value
    // document coordinate at the viewport centre (source page, x and y in mm),
    // derived from the real layout.
    st.viewCenter = remember(list, layout, st, density) {
        {
            val li = list.layoutInfo
            val cy = (li.viewportStartOffset + li.viewportEndOffset) / 2f
            val item = li.visibleItemsInfo.firstOrNull { cy >= it.offset && cy < it.offset + it.size }
            item?.let { info ->
                layout.getOrNull(info.index)?.let { lp ->
                    val sc = st.zoom * density
                    // The result is null when no page lies at the centre or the page height is
                    // zero; y is kept 20 units from the page edges before it is divided by MM_PT.
                    val ih = lp.h * sc
                    floatArrayOf(lp.src.toFloat(), lp.w / 2 / MM_PT,
                        ((cy - info.offset) / sc).coerceIn(20f, lp.h - 20f) / MM_PT).takeIf { ih > 0f }
                }
            }
        }
    }
    // Subtracts the 32.dp horizontal content padding on both sides, e.g. maxWidth 864 with a
    // widest page of 600 gives 800 / 600 ≈ 1.33.
    val fitW = boxScope.maxWidth.value - 64f
    // Fits only once while fitDone is false and pages exist, so zooming done later by the user is
    // not overwritten.
    if (!st.fitDone && layout.isNotEmpty()) {
        st.fitDone = true
        st.zoom = (fitW / layout.maxOf { it.w }).coerceIn(0.4f, 2.2f)
    }
    // The page asked for (a find result, a picked slide, fit page) is scrolled into view.
    androidx.compose.runtime.LaunchedEffect(st.scrollTo) {
        // Clamps the index to the last page (0 for an empty layout) and clears scrollTo, so the
        // same page can be asked for again.
        st.scrollTo?.let { list.scrollToItem(it.coerceIn(0, (layout.size - 1).coerceAtLeast(0))); st.scrollTo = null }
    }
    LazyColumn(
        Modifier.fillMaxSize().horizontalScroll(hs).widthIn(min = boxScope.maxWidth),
        list,
        contentPadding = PaddingValues(horizontal = 32.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
    // Page id, cont and index together keep the keys unique when one page fills several layout
    // entries.
    itemsIndexed(layout, key = { i, lp -> "${lp.page.id}-${lp.cont}-$i" }) { i, page ->
        DocPageView(st, page, i, density)
    }
    }
}

/**
 * The open document's pages in a scrolling column: the wheel scrolls, Ctrl/Cmd + wheel zooms
 * around the pointer, and the canvas reports its window bounds to [st].
 */
@Composable
fun DocCanvas(st: DocEditorState, layout: List<LPage>) {
    val list = rememberLazyListState()
    val hs = rememberScrollState()
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current.density
    BoxWithConstraints(
        Modifier.fillMaxSize().background(DocUi.bg)
            .onGloballyPositioned { st.setCanvasBounds(it) }
            .pointerInput(st) {
                // The initial pass sees the wheel before the list does, so a zoom step can consume it.
                awaitPointerEventScope {
                    // Runs for as long as the pointerInput lives; it restarts when st changes.
                    while (true) {
                        val e = awaitPointerEvent(PointerEventPass.Initial)
                        // Only scroll events are handled here; all other events go on to the list
                        // unchanged.
                        if (e.type == PointerEventType.Scroll) st.onCanvasScroll(list, hs, scope, e)
                    }
                }
            }
    ) {
        canvasBox(st, list, layout, density, hs, this)
    }
}

/**
 * Plain accessors over state holders, so callers read and write them without delegated properties.
 */
private fun cursorValue(cursor: MutableState<PointerIcon>): PointerIcon = cursor.value

private fun setCursorValue(cursor: MutableState<PointerIcon>, icon: PointerIcon) {
    cursor.value = icon
}

private fun pageTopValue(pageTop: MutableState<Float>): Float = pageTop.value

private fun setPageTopValue(pageTop: MutableState<Float>, f: Float) {
    pageTop.value = f
}

internal fun blinkValue(blink: State<Boolean>): Boolean = blink.value

// hit slop in page coords
private fun pad(zS: State<Float>): Float = 4f / zS.value

/**
 * lastOrNull means the last matching hit, the one drawn on top, wins; line elements get 6 and
 * others 4 screen units of slop, divided by zoom, e.g. 2 page units at zoom 2.
 */
internal fun docPageViewHitAt(lpS: State<LPage>, doc: DocProject, zS: State<Float>, x: Float, y: Float): LHit? =
    lpS.value.hits.lastOrNull { h ->
        val e = doc.element(h.id)?.second
        DocXf.inside(x, y, box(h), h.rot,
            if (isLine(e)) 6f / zS.value else pad(zS))
    }

// PDF text is editable only on unrotated PDF pages while PDF editing is on.
internal fun docPageViewPdfOk(st: DocEditorState, lpS: State<LPage>): Boolean =
    st.pdfEdit && lpS.value.pdf && lpS.value.page.rotation == 0

/**
 * Returns null unless PDF editing applies to this page and blocks are stored for its source page;
 * the first block within a 2-unit margin wins.
 */
internal fun docPageViewBlockAt(st: DocEditorState, lpS: State<LPage>, x: Float, y: Float): PdfBlock? {
    if (!docPageViewPdfOk(st, lpS)) return null
    val bl = st.pdfBlocks[lpS.value.src]?.second ?: return null
    return bl.firstOrNull { x >= it.x - 2f && x <= it.right + 2f && y >= it.top - 2f && y <= it.bottom + 2f }
}
