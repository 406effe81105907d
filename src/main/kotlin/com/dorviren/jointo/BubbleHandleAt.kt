package com.dorviren.jointo

import com.dorviren.jointo.gfx.Matrix
import kotlin.math.hypot

/**
 * Which handle of text box [e] lies at scene point ([x], [y]) within [tol], as
 * [drawBubbleHandles] draws them: 0..7 the box handles in the order of [Bubbles.HANDLE_DIRS]
 * (only those [Bubbles.handleEnabled] allows), 8 the rotation grip (tol × 2.4 above the top
 * edge) and 9 the tail tip; -1 when none. The test runs in the bubble's own space.
 */
fun EditorState.bubbleHandleAt(e: TextEl, x: Float, y: Float, tol: Float): Int {
    val m = bubbleMatrix(e)
    val inv = Matrix()
    if (!m.invert(inv)) return -1
    val p = floatArrayOf(x, y).also { inv.mapPoints(it) }
    // Distances in the bubble's space scale back to scene units with the matrix's scale.
    val sc = matScale(m).coerceAtLeast(0.001f)
    val t = tol / sc
    val l = Bubbles.layout(e, project)
    val hw = l.w / 2f; val hh = l.h / 2f
    // The tail tip comes first: it can lie on the box edge.
    if (Bubbles.hasTail(e) && hypot(p[0] - e.tailX, p[1] - e.tailY) <= t) return 9
    if (hypot(p[0], p[1] - (-hh - tol * 2.4f / sc)) <= t) return 8
    var best = -1; var bd = t
    for (i in 0..7) {
        if (!Bubbles.handleEnabled(e, i)) continue
        val d = hypot(p[0] - Bubbles.HANDLE_DIRS[i][0] * hw, p[1] - Bubbles.HANDLE_DIRS[i][1] * hh)
        if (d <= bd) { best = i; bd = d }
    }
    return best
}
