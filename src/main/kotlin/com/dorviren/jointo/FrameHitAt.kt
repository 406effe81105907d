package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset
import kotlin.math.abs
import kotlin.math.min

// --- frame cells, drop zones ---------
// Frame-cell rows start at cellTop; pluses share the row, 9dp below its top.

/** Which cell the finger point is over: 0 = none, 1 = body
 *  (selection), 2 = divider (drop zone), 3 = plus, 4 = inserter;
 *  index payload = column when 1 or 2, gap tick index when 3 and
 *  frame count when 4. */
fun frameHitAt(p: Project, geo: TlGeo, pos: Offset, h: Float, dens: Float): Pair<Int, Int> {
    val n = p.frames.size
    // With no frames nothing hits, not even the inserter.
    if (n == 0) return 0 to -1
    val starts = p.frameStarts()
    val fps = p.fps.coerceAtLeast(1).toFloat()
    val ft = cellTop(dens); val ch = cellHeight(h, dens)
    val px = pos.x
    val py = pos.y
    val inRows = py in ft..(ft + ch)
    val plusY = ft + 9f * dens
    // Pluses are tested before the rows, so a plus overlapping a divider wins. They sit only
    // between frames, never before the first or after the last.
    for (u in 1 until n) {
        val cx = frameHitAtX(geo, fps, starts[u])
        if (abs(px - cx) <= 9f * dens && abs(py - plusY) <= 9f * dens)
            return 3 to u
    }
    if (inRows) {
        // Divider drop zone: the right part of each column and a little past its edge.
        for (i in 0 until n) {
            val x0 = frameHitAtX(geo, fps, starts[i])
            val x1 = frameHitAtX(geo, fps, starts[i + 1])
            // Capping at 35% keeps narrow columns mostly body; a 10px column gets at most 3.5px of
            // divider.
            val right = min(5f * dens, (x1 - x0) * 0.35f)
            if (px in (x1 - right)..(x1 + 3f * dens)) return 2 to i
        }
        // Inserter: a trailing cell after the last column.
        val end = frameHitAtX(geo, fps, starts[n])
        if (px in (end + 6f * dens)..(end + 6f * dens + plusCellW(h, dens))) return 4 to n
        if (px >= frameHitAtX(geo, fps, 0) && px < end) {
            // Body: last column whose start lies at or left of the point.
            var lo = 0; var hi = n - 1
            while (lo < hi) {
                // Rounding mid up makes lo = mid always advance, so the loop ends; this needs
                // starts to ascend.
                val mid = (lo + hi + 1) / 2
                if (frameHitAtX(geo, fps, starts[mid]) <= px) lo = mid else hi = mid - 1
            }
            return 1 to lo
        }
    }
    return 0 to -1
}
