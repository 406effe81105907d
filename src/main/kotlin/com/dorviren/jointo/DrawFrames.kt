package com.dorviren.jointo

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Draws the frame row: one cell per frame from its start to its end time, with its thumbnail
 * repeated over a hold, the current and selected frames outlined, the hold count, the pluses
 * between frames near the pointer, the trailing inserter cell, the reorder slot and the marquee.
 * The geometry is the one [frameHitAt] hit-tests.
 */
internal fun DrawScope.drawFrames(state: EditorState, thumbs: ThumbCache, drag: FrameDragUi, geo: TlGeo, fi: Int) {
    val p = state.project
    val n = p.frames.size
    val dens = density
    val h = size.height
    val ft = cellTop(dens); val ch = cellHeight(h, dens)
    val fps = p.fps.coerceAtLeast(1).toFloat()
    val starts = p.frameStarts()
    // The thumbnail keeps the project's aspect ratio at the cell height.
    val tw = ch * p.width / max(p.height, 1)
    val ro = drag.reorder
    val cr = CornerRadius(6f * dens)
    for (i in 0 until n) {
        val f = p.frames[i]
        val x0 = frameHitAtX(geo, fps, starts[i]); val x1 = frameHitAtX(geo, fps, starts[i + 1])
        // Cells off screen are skipped.
        if (x1 < 0f || x0 > size.width) continue
        val w = (x1 - x0 - 1f * dens).coerceAtLeast(1f)
        // Frames lifted by a reorder stay as faint placeholders (a copy drag leaves them whole).
        val lifted = ro != null && !ro.dup && i in ro.idx
        drawRoundRect(Color.White, Offset(x0, ft), Size(w, ch), cr)
        thumbs.map[f]?.second?.let { img ->
            clipRect(x0, ft, x0 + w, ft + ch) {
                placeThumbs(x0, x0 + w, tw, f.hold > 1).forEach { pl ->
                    drawImage(img, dstOffset = IntOffset(pl.x.roundToInt(), ft.roundToInt()),
                        dstSize = IntSize(tw.roundToInt(), ch.roundToInt()),
                        alpha = if (lifted) .25f else if (pl.ghost) .22f else 1f, filterQuality = FilterQuality.Medium)
                }
            }
        }
        val sel = i in state.frameSel || i in drag.holdSet
        val border = when { sel -> JointoPurple; i == fi -> JointoPink; else -> Color(0xFFD9D2EC) }
        drawRoundRect(border, Offset(x0, ft), Size(w, ch), cr, style = Stroke((if (sel || i == fi) 2f else 1f) * dens))
        if (f.hold > 1 && w > 22f * dens)
            drawSmallText("×${f.hold}", Offset(x0 + 5f * dens, ft + ch - 8f * dens), JInk2, 9f, 800)
    }
    // Pluses between frames show only near the pointer, where a press inserts a frame.
    val hp = drag.hoverPos
    if (hp != null && !drag.active) for (u in 1 until n) {
        val cx = frameHitAtX(geo, fps, starts[u])
        if (abs(hp.x - cx) > 18f * dens) continue
        val c = Offset(cx, ft + 9f * dens)
        drawCircle(JointoPurple, 7f * dens, c)
        drawLine(Color.White, c - Offset(3.5f * dens, 0f), c + Offset(3.5f * dens, 0f), 1.6f * dens)
        drawLine(Color.White, c - Offset(0f, 3.5f * dens), c + Offset(0f, 3.5f * dens), 1.6f * dens)
    }
    // Trailing inserter cell: a press there appends a frame.
    val end = frameHitAtX(geo, fps, starts[n])
    val pw = plusCellW(h, dens)
    val pl = Offset(end + 6f * dens, ft)
    drawRoundRect(JointoPurple.copy(alpha = .08f), pl, Size(pw, ch), cr)
    drawRoundRect(JointoPurple.copy(alpha = .45f), pl, Size(pw, ch), cr, style = Stroke(1f * dens))
    val pc = pl + Offset(pw / 2f, ch / 2f)
    drawLine(JointoPurple, pc - Offset(6f * dens, 0f), pc + Offset(6f * dens, 0f), 2f * dens)
    drawLine(JointoPurple, pc - Offset(0f, 6f * dens), pc + Offset(0f, 6f * dens), 2f * dens)
    // Where a reorder would drop its frames: the slot among the frames that stay, as the ghost sees it.
    if (ro != null) {
        val rs = remainingStarts(p, ro.idx, ro.dup)
        val sx = frameHitAtX(geo, fps, rs[ro.slot.coerceIn(0, rs.size - 1)])
        drawLine(JointoPurple, Offset(sx, ft - 2f * dens), Offset(sx, ft + ch + 2f * dens), 3f * dens)
    }
    drag.marquee?.let { (a, b) ->
        drawRect(JointoPurple.copy(alpha = .10f), Offset(minOf(a, b), ft), Size(abs(b - a), ch))
        drawRect(JointoPurple.copy(alpha = .7f), Offset(minOf(a, b), ft), Size(abs(b - a), ch), style = Stroke(1f * dens))
    }
}
