/*
 * Handles the pointer on one document page: it hit-tests selection handles, laid-out elements, PDF
 * text blocks and PDF images, picks the hover outline and cursor, and starts gestures. Press
 * checks its targets in a fixed order: active text edit, tool, handle, element, PDF block, PDF
 * image, then empty space. It stores the result as a numeric mode in the shared DocGesture. Drag
 * start reads that mode, records starting geometry or lifts a PDF image into an element, and sets
 * st.dragging. Layout and zoom come through State wrappers, so each call reads their current
 * values.
 */
package com.dorviren.jointo

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.input.pointer.isShiftPressed
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Noktanın altındaki, arka plan olmayan en üstteki PDF görseli. */
private fun docPageViewImageAt(st: DocEditorState, lpS: State<LPage>, x: Float, y: Float): PdfImageRef? {
    if (!docPageViewPdfOk(st, lpS)) return null
    val a = st.pdfImages[lpS.value.src]?.second ?: return null
    // Bounds are inclusive, so a point exactly on an image edge still hits it; lastOrNull returns
    // the last listed match, and background images never match.
    return a.lastOrNull { it.x <= x && x <= it.x + it.w && it.y <= y && y <= it.y + it.h && !PdfImages.isBackground(it, lpS.value.w, lpS.value.h) }
}

/** Görselle kesişen bir PDF metin bloğu varsa true. */
private fun docPageViewCoversText(st: DocEditorState, lpS: State<LPage>, r: PdfImageRef): Boolean =
    st.pdfBlocks[lpS.value.src]?.second.orEmpty().any { b -> b.right > r.x && b.x < r.x + r.w && b.bottom > r.y && b.top < r.y + r.h }

internal fun docPageViewLiftImage(st: DocEditorState, lpS: State<LPage>, r: PdfImageRef): DocImage? {
    // The overlap test uses strict comparisons, so a text block that only touches the image edge
    // does not block the lift; on refusal only the message is set.
    if (docPageViewCoversText(st, lpS, r)) {
        st.message = td("Bu görselin üstünde PDF metni var; taşınırsa metni örter. Önce metne tıklayıp düzenlenebilir yap.")
        return null
    }
    return PdfImages.convert(st, lpS.value.src, r)
}

private fun docPageViewHandleAt(st: DocEditorState, lpS: State<LPage>, doc: DocProject, zS: State<Float>, x: Float, y: Float): Pair<LHit, Int>? {
    // Handles exist only when exactly one element is selected, and only for its part-0 hit.
    if (st.sel.size != 1) return null
    val h = lpS.value.hits.firstOrNull { it.id == st.sel[0] && it.part == 0 } ?: return null
    val e = doc.element(h.id)?.second ?: return null
    if (e.locked || e is DocFieldBox) return null
    val b = box(h)
    val z = zS.value
    // For example, a 20 by 50 box at zoom 1.5 is 30 screen pixels on its short side, below 34, so
    // it counts as tiny.
    val tinyScreen = min(abs(b[2]), abs(b[3])) * z < 34f
    // Dividing by zoom keeps the tolerances at 7 and 26 screen pixels; at zoom 2 they are 3.5 and
    // 13 page units.
    val hi = DocXf.handleAt(x, y, b, h.rot, 7f / z, 26f / z, isLine(e), tinyScreen, !isLine(e))
    return if (hi != null) h to hi else null
}

/** İmlecin altındakine göre vurguyu günceller ve gösterilecek imleci döndürür. */
/** The pointer icon for a cursor id; the ids are java.awt.Cursor's predefined types (0 default, 1 crosshair, 2 text, 6-11 resize, 12 hand, 13 move). */
private fun icon(c: Int): PointerIcon = if (c == 0) PointerIcon.Default else PointerIcon(java.awt.Cursor.getPredefinedCursor(c))

internal fun docPageViewHover(lpS: State<LPage>, st: DocEditorState, index: Int, zS: State<Float>, doc: DocProject, x: Float, y: Float): PointerIcon {
    val lp = lpS.value
    var hv: DocHover? = null
    val c: Int
    // An active tool always shows the crosshair, whatever lies under the pointer.
    if (st.tool != null) {
        c = 1
    } else if (st.edit?.let { s ->
            val h = lp.hits.firstOrNull { it.id == s.id }
            h != null && DocXf.inside(x, y, box(h), h.rot, 2f / zS.value) && docPageViewHandleAt(st, lpS, doc, zS, x, y) == null
        } == true) {
        // Inside the text being edited, the caret cursor shows unless the pointer sits on a
        // handle, which keeps resize reachable while editing.
        c = 2
    } else {
        val handle = docPageViewHandleAt(st, lpS, doc, zS, x, y)
        if (handle != null) {
            val (h, hi) = handle
            c = if (st.cropId == h.id && hi != DocXf.ROT) DocXf.cursor(hi, h.rot) else DocXf.cursor(hi, h.rot)
        } else {
            val h = docPageViewHitAt(lpS, doc, zS, x, y)
            if (h != null) {
                val e = doc.element(h.id)?.second
                // Selected elements get no hover outline, only unselected ones.
                if (h.id !in st.sel) hv = DocHover(index, 0, box(h), h.rot)
                c = when {
                    e is DocFieldBox -> 12
                    e?.locked == true -> 0
                    e is DocText && h.id in st.sel && st.sel.size == 1 -> 2
                    else -> 13
                }
            } else {
                val b = docPageViewBlockAt(st, lpS, x, y)
                if (b != null) {
                    // The block outline is padded by 1.5 on each side horizontally and 1
                    // vertically.
                    hv = DocHover(index, 1, floatArrayOf(b.x - 1.5f, b.top - 1f, b.right - b.x + 3f, b.bottom - b.top + 2f))
                    c = 2
                } else {
                    val r = docPageViewImageAt(st, lpS, x, y)
                    if (r != null) {
                        hv = DocHover(index, 2, floatArrayOf(r.x, r.y, r.w, r.h))
                        c = 13
                    } else {
                        c = 0
                    }
                }
            }
        }
    }
    val cur = st.hover
    // Hover is cleared only if it belongs to this page, so moving over one page does not wipe
    // another page's highlight.
    if (hv == null) {
        if (cur?.page == index) st.hover = null
    } else if (cur == null || cur.page != hv.page || cur.kind != hv.kind || !cur.r.contentEquals(hv.r)) {
        st.hover = hv
    }
    return icon(c)
}

private fun docPageViewDbl(lpS: State<LPage>, st: DocEditorState, g: DocGesture, h: LHit, e: DocElement?, x: Float, y: Float) {
    when (e) {
        is DocText -> if (!e.locked) {
            // Uses the laid-out text's offset when available and falls back to
            // DocTextOps.hitOffset otherwise.
            val off = lpS.value.texts[e.id]?.offsetAt(x, y) ?: DocTextOps.hitOffset(e, x, y)
            DocTextOps.begin(st, e.id, off)
            DocTextOps.click(st, off, 2, false)
            g.mode = 6
            // Mode 6 drags a text selection from this anchor, taken from the selection start that
            // the double click produced.
            g.anchor = st.edit?.value?.selection?.start ?: off
        }
        is DocTable -> { st.select(h.id); st.sheet = "table"; g.mode = 0 }
        is DocImage -> { DocImageOps.startCrop(st, e); g.mode = 0 }
        is DocInk -> g.mode = 0
        // A shape gets a text box of its own, in its group, edited at once.
        is DocShape -> if (!e.locked) { DocShapeText.add(st, e); g.mode = 0 }
        else -> {}
    }
}

internal fun docPageViewPress(lpS: State<LPage>, st: DocEditorState, index: Int, g: DocGesture, zS: State<Float>, doc: DocProject, x: Float, y: Float, mods: PointerKeyboardModifiers) {
    val lp = lpS.value
    st.page = index
    st.ctxMenu = null
    val shift = mods.isShiftPressed
    val now = System.currentTimeMillis()
    val z = zS.value
    // A press within 450 ms and 5 screen pixels of the last one extends the click count; at zoom 2
    // the distance limit is 2.5 page units.
    g.clicks = if (now - g.lastTime < 450 && abs(x - g.lastX) < 5f / z && abs(y - g.lastY) < 5f / z) g.clicks + 1 else 1
    g.lastTime = now; g.lastX = x; g.lastY = y
    g.mode = 0; g.moved = false; g.x0 = x; g.y0 = y; g.shift = shift
    // Every press resets the gesture's targets, so nothing stale from the previous gesture
    // survives.
    g.block = null; g.image = null; g.hit = null; g.handle = -1

    // 1) Düzenleme aktif: metin alanına yakın basış METNİ OYNATIR, çerçeveyi taşımaz.
    st.edit?.let { edK ->
        val lt = lp.texts[edK.id]
        val h = lp.hits.firstOrNull { it.id == edK.id }
        if (lt != null && h != null && DocXf.inside(x, y, box(h), h.rot, 2f / z) && docPageViewHandleAt(st, lpS, doc, zS, x, y) == null) {
            val off = lt.offsetAt(x, y)
            DocTextOps.click(st, off, g.clicks, shift)
            g.mode = 6
            g.anchor = if (shift || g.clicks > 1) (st.edit?.value?.selection?.start ?: off) else off
            return
        }
        // Pressing outside the text ends editing, except on a handle, so the edited box can still
        // be resized.
        if (docPageViewHandleAt(st, lpS, doc, zS, x, y) == null) DocTextOps.end(st)
    }

    // 2) Araç etkin: basış araç modunu başlatır.
    if (st.tool != null) { g.mode = 5; return }

    // 3) Tutamaç (en üst)
    docPageViewHandleAt(st, lpS, doc, zS, x, y)?.let { (h, hi) ->
        val e = doc.element(h.id)!!.second
        g.ids = listOf(h.id)
        g.handle = hi
        // Rotation pivots on the centre of the hit box.
        if (hi == DocXf.ROT) { g.mode = 3; g.cx = h.x + h.w / 2; g.cy = h.y + h.h / 2 }
        else {
            g.mode = if (st.cropId == h.id) 7 else 2
            // For growing text the recorded height is the larger of the stored height and the
            // laid-out height divided by MM_PT.
            val hh = if (e is DocText && e.grow) max(e.h, h.h / MM_PT) else e.h
            // The start snapshot holds x, y, w and h, followed by a copy of the image crop when
            // there is one.
            g.start = listOf(floatArrayOf(e.x, e.y, e.w, hh) + (((e as? DocImage)?.crop)?.copyOf() ?: floatArrayOf()))
        }
        st.change {}
        return
    }
    // Any press that misses a handle leaves crop mode.
    if (st.cropId != null) st.cropId = null

    // 4) Öğe
    docPageViewHitAt(lpS, doc, zS, x, y)?.let { h ->
        val e = doc.element(h.id)?.second
        g.hit = h.id
        g.wasSelected = h.id in st.sel
        // An element that is already selected keeps the whole selection, so a group can be dragged
        // together.
        if (!g.wasSelected) st.select(h.id, shift)
        g.mode = 1
        // Only the second click runs the double-click action; a third click does not repeat it.
        if (g.clicks == 2) docPageViewDbl(lpS, st, g, h, e, x, y)
        return
    }

    // 5) Blok / görsel / boşluk
    val blk = docPageViewBlockAt(st, lpS, x, y)
    // Shift keeps the current selection when pressing a PDF block, a PDF image or empty space.
    if (blk != null) { g.block = blk; g.mode = 8; if (!shift) { st.sel.clear(); st.cell = null }; return }
    val img = docPageViewImageAt(st, lpS, x, y)
    if (img != null) { g.image = img; g.mode = 9; if (!shift) { st.sel.clear(); st.cell = null }; return }
    if (!shift) { st.sel.clear(); st.cell = null }
    g.mode = 4
}

internal fun docPageViewDragStart(lpS: State<LPage>, g: DocGesture, st: DocEditorState) {
    val lp = lpS.value
    when (g.mode) {
        1 -> {
            // Locked elements and field boxes are left out; if none remain, the gesture drops to
            // mode 0.
            val movable = st.selected().filter { (_, e) -> !e.locked && e !is DocFieldBox }
            if (movable.isEmpty()) { g.mode = 0; return }
            st.change {}
            g.ids = movable.map { (_, e) -> e.id }
            g.start = movable.map { (_, e) -> floatArrayOf(e.x, e.y, e.w, e.h) }
        }
        // Dragging from a PDF block continues as mode 4, the same mode a press on empty space
        // gets.
        8 -> g.mode = 4
        9 -> {
            // The lifted image becomes the single element being moved; if text covers it, the drag
            // is cancelled.
            val m = docPageViewLiftImage(st, lpS, g.image ?: return) ?: run { g.mode = 0; return }
            g.mode = 1; g.ids = listOf(m.id); g.start = listOf(floatArrayOf(m.x, m.y, m.w, m.h))
        }
    }
    // Only the move, resize, rotate and crop modes count as dragging.
    st.dragging = g.mode in setOf(1, 2, 3, 7)
}
