package com.dorviren.jointo

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Ends a page gesture of the PDF tools (see [handlePageGesture]); positions are in mm on page
 * [pi]. A text selection with a markup tool becomes that markup; a tap of the text tool clears the
 * selection. Otherwise the active tool places its annotation: the ink stroke [pts], a note or a
 * stamp where the finger lifted, a line or arrow from the start to the end, a box (rectangle,
 * ellipse, text box, callout) over the dragged area. A shape or line needs a drag; a tap places
 * nothing.
 */
internal fun finishGesture(
    st: DocEditorState, ts: PdfToolsState, pi: Int, tool: AnnotKind?, selectsText: Boolean, moved: Boolean,
    x0: Float, y0: Float, x: Float, y: Float, pts: FloatArray,
) {
    if (selectsText) {
        if (tool?.markup == true && moved) ts.markSelection(tool)
        else if (!moved) ts.clearSelection()
        return
    }
    val k = tool ?: return
    val c = ts.colorOf(k)
    val l = min(x0, x); val t = min(y0, y); val w = abs(x - x0); val h = abs(y - y0)
    val a: DocAnnot = when (k) {
        AnnotKind.INK -> if (pts.size >= 4) PdfAnnotMake.ink(listOf(pts), c) else return
        AnnotKind.NOTE -> PdfAnnotMake.note(x, y, "", c)
        AnnotKind.LINE, AnnotKind.ARROW -> if (moved) PdfAnnotMake.line(k, x0, y0, x, y, c) else return
        AnnotKind.RECT, AnnotKind.ELLIPSE -> if (moved) PdfAnnotMake.shape(k, l, t, w, h, c) else return
        // A tap gives a text box of a default size at the finger.
        AnnotKind.TEXTBOX -> PdfAnnotMake.textbox(l, t, if (moved) w else 60f, if (moved) h else 12f, "", color = c)
        // The callout points at where the drag started; its box sits where it ended.
        AnnotKind.CALLOUT -> if (moved) PdfAnnotMake.textbox(x, y, max(40f, w), 12f, "", anchor = floatArrayOf(x0, y0), color = c) else return
        AnnotKind.STAMP -> DocAnnot.stamp(ts.stamp, st.doc.lang, ts.stampText).apply { this.x = x; this.y = y }
        else -> return
    }
    st.add(a, pi)
}
