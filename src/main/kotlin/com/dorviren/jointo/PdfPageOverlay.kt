package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.min

/**
 * The PDF tools' layer over one page of the editor: it loads the page's glyph map for text
 * selection, draws the selection, the ink being drawn and the box or line being dragged, and while
 * a markup tool or the text tool is active ([PdfToolsUi.capturing]) it takes the page's pointer
 * gestures through [handlePageGesture].
 */
@Composable
fun PdfPageOverlay(st: DocEditorState, lp: LPage, index: Int) {
    val ts = PdfToolsUi.of(st)
    val pi = lp.src
    val key = ts.glyphKey(lp.page)
    // The glyph map of a PDF page is read once per page state, off the main thread.
    if (lp.pdf && lp.cont == 0) LaunchedEffect(key) {
        if (ts.glyphs[key] == null) {
            val snap = st.doc.copy()
            withContext(Dispatchers.IO) { loadPageGlyphs(snap, pi) }?.let { ts.glyphs[key] = it }
        }
    }
    val density = LocalDensity.current.density
    // Pixels per point of the page, as the page canvas draws it.
    val k = rememberUpdatedState(st.zoom * density)
    val ink = remember { mutableStateListOf<Float>() }
    val drag = remember { mutableStateOf<FloatArray?>(null) }
    val lpS = rememberUpdatedState(lp)
    val pxPerMm = k.value * 2.8346457f

    Canvas(Modifier.fillMaxSize()) {
        // The text selection on this page.
        val g = ts.glyphs[key]
        if (g != null && ts.selPage == pi && ts.selA >= 0 && ts.selB > ts.selA) {
            for (r in g.rects(ts.selA, ts.selB)) drawRect(
                DocUi.sel.copy(alpha = 0.25f), Offset(r[0] * pxPerMm, r[1] * pxPerMm), Size(r[2] * pxPerMm, r[3] * pxPerMm))
        }
        val tool = ts.tool
        val col = tool?.let { Color(ts.colorOf(it)) } ?: DocUi.sel
        // The ink stroke being drawn: x, y pairs in mm.
        if (ink.size >= 4) {
            val p = Path()
            p.moveTo(ink[0] * pxPerMm, ink[1] * pxPerMm)
            var i = 2
            while (i + 1 < ink.size) { p.lineTo(ink[i] * pxPerMm, ink[i + 1] * pxPerMm); i += 2 }
            drawPath(p, col, style = Stroke(1.6f * k.value))
        }
        // The area or line being dragged by a shape tool.
        val d = drag.value
        if (d != null && tool != null && !tool.markup && tool != AnnotKind.INK) {
            val a = Offset(d[0] * pxPerMm, d[1] * pxPerMm); val b = Offset(d[2] * pxPerMm, d[3] * pxPerMm)
            if (tool == AnnotKind.LINE || tool == AnnotKind.ARROW || tool == AnnotKind.CALLOUT) drawLine(col, a, b, 2f)
            else drawRect(col, Offset(min(a.x, b.x), min(a.y, b.y)), Size(abs(b.x - a.x), abs(b.y - a.y)), style = Stroke(2f))
        }
    }
    if (PdfToolsUi.capturing(st, lp)) Box(
        Modifier.fillMaxSize().pointerInput(index) {
            awaitPointerEventScope {
                // One gesture per round; the glyph map is read fresh, as it may arrive later.
                while (true) {
                    val l = lpS.value
                    handlePageGesture(k.value, st, index, ts, ts.glyphs[ts.glyphKey(l.page)], l, l.src, ink, drag)
                }
            }
        }
    )
}
