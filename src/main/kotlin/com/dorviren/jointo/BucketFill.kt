package com.dorviren.jointo

import com.dorviren.jointo.gfx.Matrix
import com.dorviren.jointo.gfx.RectF
import kotlin.math.ceil
import kotlin.math.floor

/** Boya kovasının hücre boyu (px): dolgu bu ızgarada tutulur. */
private const val FILL_CELL = 2

/**
 * Paint bucket at scene point ([x], [y]) in [EditorState.color], one undo step. A puppet part
 * under the point is recoloured on every frame. Otherwise what is drawn on the current frame
 * (all layers seen together) is rendered on the [FILL_CELL] grid and the enclosed area around
 * the point becomes a [Fill] on the active layer; a fill already there takes the new colour.
 * An area that runs to the edge of the canvas (or of the world) is open and is not filled.
 * False when nothing changed.
 */
fun EditorState.bucketFill(x: Float, y: Float): Boolean {
    val p = project
    val li = layerIndex.coerceIn(0, p.layers.size - 1)
    if (!layerUsable(li)) {
        message = tr(if (p.layers.getOrNull(li)?.locked == true) "Katman kilitli" else "Katman gizli")
        return false
    }
    // A puppet part: the topmost one under the point, in its bone's space.
    val m = mats()
    for (pl in frame.layers.indices.reversed()) {
        if (p.layers.getOrNull(pl)?.visible == false) continue
        for (e in frame.layers[pl].asReversed()) {
            if (e !is Part || e.bone < 0 || p.rig.groupOf(e.bone) < 0) continue
            val pt = floatArrayOf(x, y)
            if (m != null && e.bone < m.size) {
                val inv = Matrix()
                if (!m[e.bone].invert(inv)) continue
                inv.mapPoints(pt)
            }
            if (!Renderer.partPath(e).contains(pt[0], pt[1])) continue
            if (e.fill == color) return false
            pushUndo(); editKey = null
            val twins = ElementAnim.twins(p, frameIndex.coerceIn(0, p.frames.size - 1), pl, e) + e
            twins.filterIsInstance<Part>().forEach { it.fill = color; it.cache = null }
            touchAll()
            return true
        }
    }
    val k = FILL_CELL
    val gx = floor(x / k).toInt(); val gy = floor(y / k).toInt()
    // A fill already covering the point is recoloured rather than stacked.
    frame.layers[li].lastOrNull { it is Fill && FloodFill.contains(it, gx, gy) }?.let { f ->
        f as Fill
        if (f.color == color) return false
        pushUndo(); editKey = null
        f.color = color
        touch()
        return true
    }
    // The rendered area: the world when the project has one, else the canvas, on whole cells.
    val area = p.world?.rectF() ?: RectF(0f, 0f, p.width.toFloat(), p.height.toFloat())
    val l0 = floor(area.left / k).toInt(); val t0 = floor(area.top / k).toInt()
    val w = (ceil(area.right / k).toInt() - l0).coerceAtLeast(1)
    val h = (ceil(area.bottom / k).toInt() - t0).coerceAtLeast(1)
    val sx = gx - l0; val sy = gy - t0
    if (sx !in 0 until w || sy !in 0 until h) { message = tr("Boyanacak kapalı alan yok"); return false }
    val region = RectF((l0 * k).toFloat(), (t0 * k).toFloat(), ((l0 + w) * k).toFloat(), ((t0 + h) * k).toFloat())
    val bmp = Renderer.bitmap(
        p, frameIndex, w, h,
        RenderOpts(transparent = true, camera = false, effects = false, shake = false, region = region),
    )
    val px = IntArray(w * h)
    bmp.getPixels(px, 0, w, 0, 0, w, h)
    bmp.recycle()
    val spans = FloodFill.spans(px, w, h, sx, sy)
    // A run that reaches the edge means the area is open.
    var open = spans == null
    if (spans != null) {
        var i = 0
        while (i + 2 < spans.size) {
            if (spans[i] == 0 || spans[i] == h - 1 || spans[i + 1] == 0 || spans[i + 2] == w - 1) open = true
            spans[i] += t0; spans[i + 1] += l0; spans[i + 2] += l0
            i += 3
        }
    }
    if (open || spans == null) { message = tr("Boyanacak kapalı alan yok"); return false }
    pushUndo(); editKey = null
    frame.layers[li].add(Fill(spans, k, color))
    touch()
    return true
}
