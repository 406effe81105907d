package com.dorviren.jointo

import com.dorviren.jointo.gfx.Matrix
import kotlin.math.roundToInt

/**
 * Seçimi sınırlarının merkezi etrafında aynalar: [horizontal] yatay (sol ↔ sağ), değilse dikey.
 * Yalnız geçerli karede, tek geri-al adımı. Çizgi ve kukla parçası noktaları aynalanır; metin
 * ve görsel konumu aynalanır, açısı ters döner (görsel ayrıca çevrilir, metin okunur kalır);
 * dolgu hücre ızgarasında aynalanır.
 */
fun EditorState.flipSelection(horizontal: Boolean) {
    val b = selectionBounds() ?: run { message = tr("Önce bir nesne seç"); return }
    commitTextEdit()
    pushUndo()
    editKey = null
    val cx = b.centerX(); val cy = b.centerY()
    val m = Matrix().apply { if (horizontal) setScale(-1f, 1f, cx, cy) else setScale(1f, -1f, cx, cy) }
    val mats = mats()
    for (e in selection) {
        // The mirror in the element's own space: bone-bound points live in bone space (B⁻¹ · m · B).
        val t = Matrix().apply { set(m) }
        if (mats != null && e.bone >= 0 && e.bone < mats.size) {
            val bm = mats[e.bone]; val inv = Matrix()
            if (bm.invert(inv)) { t.preConcat(bm); t.postConcat(inv) }
        }
        when (e) {
            is Stroke, is Part -> transformElement(e, m, mats)
            is TextEl -> {
                val p = floatArrayOf(e.x, e.y).also { t.mapPoints(it) }
                e.x = p[0]; e.y = p[1]; e.rot = -e.rot
                if (horizontal) e.tailX = -e.tailX else e.tailY = -e.tailY
            }
            is ImageEl -> {
                val p = floatArrayOf(e.x, e.y).also { t.mapPoints(it) }
                e.x = p[0]; e.y = p[1]
                // A vertical mirror is a horizontal one turned half a circle.
                e.rot = if (horizontal) -e.rot else 180f - e.rot
                e.flipX = !e.flipX
            }
            is Fill -> {
                val k = e.cell
                val sp = e.spans
                var i = 0
                if (horizontal) {
                    // Cell c covers [c·k, (c+1)·k]; its mirror about cx starts at 2·cx − (c+1)·k.
                    val c = (2f * cx / k).roundToInt() - 1
                    while (i + 2 < sp.size) { val a = sp[i + 1]; sp[i + 1] = c - sp[i + 2]; sp[i + 2] = c - a; i += 3 }
                } else {
                    val c = (2f * cy / k).roundToInt() - 1
                    while (i + 2 < sp.size) { sp[i] = c - sp[i]; i += 3 }
                }
            }
        }
    }
    touch()
}
