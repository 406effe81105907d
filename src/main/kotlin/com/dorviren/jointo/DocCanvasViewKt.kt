package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun DocPageView(st: DocEditorState, lp: LPage, index: Int, density: Float) {
    // One page point is z dp, so z * density pixels; at zoom 1.5 on a density-2 screen that is 3
    // px per point.
    val z = st.zoom; val pxPerPt = z * density
    st.rev                            // read so the page recomposes on every document revision
    val doc = st.doc
    // Read live state inside the pointerInput (keyed stably) via rememberUpdatedState.
    val lpS = rememberUpdatedState(lp)
    val zS = rememberUpdatedState(z)
    val g = remember { DocGesture() }
    // PDF pages: extract this page's editable text blocks and images asynchronously (background
    // thread, no UI freeze); only re-run when the page or document content changes, not on every
    // recomposition.
    if (st.pdfEdit && lp.pdf) {
        val pk = PdfPageEdits.key(lp.page)
        androidx.compose.runtime.LaunchedEffect(lp.src, pk, doc) {
            // Skip if both caches already hold this page's result for `pk` (text + images).
            if (st.pdfBlocks[lp.src]?.first == pk && st.pdfImages[lp.src]?.first == pk) return@LaunchedEffect
            // Build from a snapshot copy off the main thread.
            val snap = doc.copy()
            val (blocks, imgs) = withContext(Dispatchers.IO) { loadPdfLayers(snap, lp) }
            // Results are stored only after withContext returns; if a key changes first, the
            // effect is cancelled and the stale result is never written.
            st.pdfBlocks[lp.src] = pk to blocks
            st.pdfImages[lp.src] = pk to imgs
        }
    }
    // Hover cursor state is per-page; the pointer handler drives it.
    val cursor = remember { mutableStateOf(PointerIcon.Default) }
    // This page's top y, updated whenever the page is positioned.
    val pageTop = remember { mutableStateOf(0f) }
    // Blinking caret shared by the in-place text editor: a phase flipped every 530 ms, keyed to
    // the active edit so the caret restarts visible on each change.
    val blink = androidx.compose.runtime.produceState(initialValue = true, st.edit, st.edit?.value) {
        // Runs until the keys change or the page leaves composition; each restart shows the caret
        // first.
        while (true) { value = true; delay(530); value = false; delay(530) }
    }
    Box(
        Modifier.size((lp.w * z).dp, (lp.h * z).dp)
            .shadow(6.dp, RoundedCornerShape(2.dp))
            .background(Color.White)
            .onGloballyPositioned { c -> updatePageTop(pageTop, c) }
            .pointerHoverIcon(cursor.value)
            .pointerInput(index, doc) {
                // Keyed on index and the document, so zoom and layout changes don't restart the
                // handler in the middle of a gesture, while the document an undo or redo puts in
                // place is the one the handler edits.
                awaitPointerEventScope {
                    awaitDocPageGestures(zS, density, st, index, lpS, g, doc, cursor)
                }
            }
    ) {
        Canvas(Modifier.fillMaxSize()) {
            drawPageCanvas(st, lp, doc, pxPerPt, z, blink, index)
        }
        // PDF annotation overlay for this page.
        PdfPageOverlay(st, lp, index)
        // Inline text editor input.
        DocTextOps.Input(st, lp, z)
        // Floating format bar and the context menu.
        DocFloatBar(st, lp, index, z, pageTop.value)
        // Box draws later children on top, so the context menu sits above the format bar, the
        // editor and the overlay.
        DocContextMenu(st, lp, index, z)
    }
}
