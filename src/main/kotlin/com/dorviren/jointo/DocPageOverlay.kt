/*
 * Paints the interactive layer over one laid-out page, on top of its content. Layers are drawn
 * back to front: margin guides, PDF text block outlines, hover feedback, the crop ghost, selection
 * outlines with handles and the active table cell, the group box, the text editing layer, snap
 * guides and the marquee. Page coordinates are multiplied by k before drawing. Hover, snap guides
 * and marquee appear only when their stored page matches index.
 */
package com.dorviren.jointo

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import kotlin.math.abs
import kotlin.math.min

// ── drawing ──────────────────────────────────────────────────────
fun drawPageOverlay(
    ds: DrawScope, st: DocEditorState, lp: LPage, index: Int, k: Float, z: Float, blink: Boolean,
) {
    with(ds) {
        val doc = st.doc; val sel = DocUi.sel
        // margin guides (native pages)
        if (!lp.pdf && doc.kind != "slides") {
            // Margins are in millimetres and go through MM_PT before k, while lp.w and lp.h are
            // used without MM_PT, so the dashed box is the page size minus both opposite margins.
            val l = doc.margins.left * MM_PT * k; val t = doc.margins.top * MM_PT * k
            drawRect(Color(0x226C4DF5), Offset(l, t),
                Size((lp.w - (doc.margins.left + doc.margins.right) * MM_PT) * k,
                    (lp.h - (doc.margins.top + doc.margins.bottom) * MM_PT) * k),
                style = Stroke(1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f))))
        }
        // PDF edit: text block outlines
        if (st.pdfEdit && lp.pdf && lp.page.rotation == 0) {
            (st.pdfBlocks[lp.src])?.second?.forEach { b ->
                drawRect(Color(0x2E2F6FED), Offset((b.x - 1.5f) * k, (b.top - 1f) * k),
                    Size((b.right - b.x + 3f) * k, (b.bottom - b.top + 2f) * k), style = Stroke(1f))
            }
        }
        // hover feedback: faint fill + outline
        st.hover?.let { hv ->
            if (hv.page == index && !st.dragging) {
                // Kind 1 is drawn blue, kind 2 green with a dash, and every other kind in the
                // selection colour at 60% alpha.
                val col = when (hv.kind) { 1 -> Color(0xFF2F6FED); 2 -> Color(0xFF2BB673); else -> sel.copy(alpha = .6f) }
                // r holds x, y, width and height, and the rotation pivots on its centre: r = [10,
                // 20, 100, 50] turns about (60, 45) times k.
                rotate(hv.rot, Offset((hv.r[0] + hv.r[2] / 2) * k, (hv.r[1] + hv.r[3] / 2) * k)) {
                    // Only kind 1 gets the faint fill under its outline.
                    if (hv.kind == 1) drawRect(Color(0x142F6FED), Offset(hv.r[0] * k, hv.r[1] * k), Size(hv.r[2] * k, hv.r[3] * k))
                    drawRect(col, Offset(hv.r[0] * k, hv.r[1] * k), Size(hv.r[2] * k, hv.r[3] * k),
                        style = Stroke(1.5f, pathEffect = if (hv.kind == 2) PathEffect.dashPathEffect(floatArrayOf(5f, 4f)) else null))
                }
            }
        }
        // crop ghost of the image being cropped
        st.cropId?.let { cid ->
            val h = lp.hits.find { it.id == cid }
            // The ghost is drawn only when the cropped id has a hit on this page and its element
            // is a DocImage.
            if (h != null) (doc.element(cid)?.second as? DocImage)?.let { e -> DocImageOps.drawCropGhost(this, doc, e, h, k) }
        }
        // selection outline + handles
        val hs = lp.hits.filter { st.sel.contains(it.id) }
        hs.forEach { h ->
            val e = doc.element(h.id)?.second
            val col = if (e?.locked == true) Color(0xFFE0A030) else sel
            val b = box(h)
            rotate(h.rot, Offset((b[0] + b[2] / 2) * k, (b[1] + b[3] / 2) * k)) {
                if (isLine(e)) {
                    drawLine(col.copy(alpha = .5f), Offset(b[0] * k, b[1] * k), Offset((b[0] + b[2]) * k, (b[1] + b[3]) * k), strokeWidth = 1f)
                } else {
                    // min and abs turn a box with negative extent into a positive one: b = [50,
                    // 10, -20, 5] draws from x 30 with width 20. Sizes of at least 1 keep a flat
                    // box visible.
                    drawRect(col, Offset(min(b[0], b[0] + b[2]) * k, min(b[1], b[1] + b[3]) * k),
                        Size(abs(b[2]).coerceAtLeast(1f) * k, abs(b[3]).coerceAtLeast(1f) * k),
                        style = Stroke(if (st.edit?.id == h.id) 1.2f else 1.6f,
                            pathEffect = if (st.edit?.id == h.id || st.cropId == h.id) PathEffect.dashPathEffect(floatArrayOf(5f, 3f)) else null))
                }
            }
            // Handles appear for a single unlocked selection, only on its part 0 hit, and never
            // for a DocFieldBox.
            val isSingle = st.sel.size == 1 && e?.locked != true && h.part == 0 && e !is DocFieldBox
            if (isSingle && !st.dragging) {
                val px = density(); val line = isLine(e)
                // The shorter side times z is compared with 34: a side of 20 at z = 1.5 gives 30,
                // so the box counts as tiny.
                val tiny = min(abs(b[2]), abs(b[3])) * z < 34f
                // The rotation handle offset is 26 divided by z in page units, so 13 at z = 2.
                val rotOff = 26f / z
                for (hi in DocXf.handles(b, line, tiny, !line)) {
                    val p = DocXf.handlePos(b, h.rot, hi, rotOff)
                    val sp = Offset(p[0] * k, p[1] * k)
                    if (hi == DocXf.ROT) { // rotation handle: stem + ring + arc
                        // The stem runs from handle 1 at zero offset out to the rotation handle.
                        val top = DocXf.handlePos(b, h.rot, 1, 0f)
                        drawLine(col.copy(alpha = .7f), Offset(top[0] * k, top[1] * k), sp, strokeWidth = 1.2f)
                        drawCircle(Color.White, 7f * px, sp)
                        drawCircle(col, 7f * px, sp, style = Stroke(1.6f))
                        // An open arc starting at 200 degrees and sweeping 250 degrees sits inside
                        // the ring to mark rotation.
                        drawArc(col, 200f, 250f, false, androidx.compose.ui.geometry.Offset(sp.x - 3.5f * px, sp.y - 3.5f * px),
                            Size(7f * px, 7f * px), style = Stroke(1.3f))
                    } else if (st.cropId == h.id) { // crop handles as dark dots
                        drawCircle(Color.Black, 5f * px, sp); drawCircle(Color.White, 3.6f * px, sp)
                    } else {
                        val s = (if (hi % 2 == 1 && hi < 8) 7f else 9f) * px
                        // A second rotation about the handle point keeps bars and dots turned with
                        // the element.
                        rotate(h.rot, sp) {
                            // rectangular handle bars for edges, dots for corners
                            if (hi < 8 && hi % 2 == 1) {
                                // Handles 1 and 5 are horizontal bars, 16 by 6, and 3 and 7 are
                                // vertical bars, 6 by 16.
                                val horiz = hi == 1 || hi == 5
                                val w = if (horiz) 16f * px else 6f * px
                                val hh = if (horiz) 6f * px else 16f * px
                                drawRoundRect(Color.White, Offset(sp.x - w / 2, sp.y - hh / 2), Size(w, hh), CornerRadius(3f * px))
                                drawRoundRect(col, Offset(sp.x - w / 2, sp.y - hh / 2), Size(w, hh), CornerRadius(3f * px), style = Stroke(1.4f))
                            } else {
                                // Every other handle is a white dot with an outline in the element
                                // colour.
                                drawCircle(Color.White, s / 2 + .5f, sp); drawCircle(col, s / 2 + .5f, sp, style = Stroke(1.6f))
                            }
                        }
                    }
                }
            }
            // active table cell
            val cs = st.cell
            // The cell highlight needs a table element, a stored cell and a rectangle back from
            // cellRect.
            if (e is DocTable && cs != null) DocActions.cellRect(st, e, lp, h, cs)?.let { r ->
                drawRect(Color(0x336C4DF5), Offset(r[0] * k, r[1] * k), Size(r[2] * k, r[3] * k))
                drawRect(sel, Offset(r[0] * k, r[1] * k), Size(r[2] * k, r[3] * k), style = Stroke(2f))
            }
        }
        // group bounding box
        if (hs.size > 1) {
            // Each rotated box is widened to its axis-aligned bounds, and the group box is their
            // union.
            val bs = hs.map { val b = box(it); DocXf.bounds(b, it.rot) }
            val x0 = bs.minOf { it[0] }; val y0 = bs.minOf { it[1] }
            val x1 = bs.maxOf { it[0] + it[2] }; val y1 = bs.maxOf { it[1] + it[3] }
            // The 3 px padding is added after scaling by k, so it stays 3 px at any k.
            drawRect(sel.copy(alpha = .8f), Offset(x0 * k - 3f, y0 * k - 3f), Size((x1 - x0) * k + 6f, (y1 - y0) * k + 6f),
                style = Stroke(1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f))))
        }
        // text editing overlay
        DocTextOps.draw(this, st, lp, k, blink)
        // snap guides
        if (st.page == index && st.guides.isNotEmpty()) st.guides.forEach { g ->
            val col = if (g.canvas) Color(0xFFE5398F) else Color(0xFF00A3FF) // canvas guides vs element guides
            // Guides are in millimetres. pos fixes the line's x or y, and a to b is its extent
            // along the other axis.
            if (g.vertical) drawLine(col, Offset(g.pos * MM_PT * k, g.a * MM_PT * k), Offset(g.pos * MM_PT * k, g.b * MM_PT * k), strokeWidth = 1.2f)
            else drawLine(col, Offset(g.a * MM_PT * k, g.pos * MM_PT * k), Offset(g.b * MM_PT * k, g.pos * MM_PT * k), strokeWidth = 1.2f)
        }
        // marquee
        if (st.page == index) st.marquee?.let { m ->
            drawRect(Color(0x186C4DF5), Offset(m[0] * k, m[1] * k), Size(m[2] * k, m[3] * k))
            // The marquee rectangle is in page units and gets a translucent fill with a 1 px
            // outline.
            drawRect(sel, Offset(m[0] * k, m[1] * k), Size(m[2] * k, m[3] * k), style = Stroke(1f))
        }
    }
}
