/*
 * Draws the camera frame overlay for the editor canvas and converts zoom factors to and from a
 * base‑2 log scale. drawCameraOverlay reads the EditorState and project, gets the frame corners in
 * world units, and maps each point to the screen through the `so` callback. It then layers the
 * frame outline, the handles, the safe area, the ratio guide and the follow badge.
 */
package com.dorviren.jointo

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.pow
import kotlin.ranges.ClosedFloatingPointRange

/**
 * In log2 units, so the matching zoom runs from 2^-0.5 ≈ 0.71 up to 2^3 = 8.
 */
private val ZOOM_LOG_RANGE: ClosedFloatingPointRange<Float> = (-0.5f..3.0f)

/**
 * Returns without drawing when no camera tool, camera, world, follow entry, safe area or ratio
 * guide applies; `look` suppresses the frame outline, the handles and the followed bone marker.
 */
fun DrawScope.drawCameraOverlay(
    state: EditorState,
    tolC: Float, look: Boolean,
    so: (Float, Float) -> Offset,
) {
    val p = state.project
    val follow = com.dorviren.jointo.CameraFollow.active(p, state.time)
    val active = state.tool == Tool.CAMERA && !look
    val show = state.tool == Tool.CAMERA || state.hasCamera() || p.world != null ||
        p.camFollow.isNotEmpty() || state.showSafeArea || state.ratioGuide != null
    if (!show) return
    val d = density
    // Flat array of corner coordinates: corner i sits at indices 2i and 2i+1, so pt(3) reads f[6]
    // and f[7].
    val f = state.cameraCorners()
    fun pt(i: Int) = floatArrayOf(f[i * 2], f[i * 2 + 1])
    val white = Color.White
    val col = if (follow != null) FollowColor else JointoPink

    if (!look) {
        val quad = List(4, ::pt)
        val strong = active || follow != null
        // A wider white stroke goes under the coloured one so the outline shows against any
        // background; the coloured stroke is dashed only when the frame is neither active nor
        // following.
        drawCameraOverlayQuad(d, so, quad, white.copy(alpha = .6f), if (strong) 5f else 3.5f, dashed = false)
        drawCameraOverlayQuad(d, so, quad, col.copy(alpha = if (strong) 1f else .6f), if (strong) 3f else 2f, dashed = !strong)
        if (active) {
            quad.forEach {
                val s = so(it[0], it[1])
                drawCircle(white, 8f * d, s)
                drawCircle(col, 8f * d, s, style = Stroke(3f * d))
            }
            // The rotate handle is joined by a line to the frame point at (.5, 0).
            val rh = state.cameraRotateHandle(tolC); val top = framePt(f, .5f, 0f)
            drawLine(col, so(top[0], top[1]), so(rh[0], rh[1]), strokeWidth = 2f * d)
            drawCircle(white, 7f * d, so(rh[0], rh[1]))
            drawCircle(JointoTeal, 7f * d, so(rh[0], rh[1]), style = Stroke(3f * d))
        }
    }
    if (state.showSafeArea) {
        // Fractions .05 and .95 inset the safe area 5% from each edge of the frame.
        val sa = drawCameraOverlayBox(f, .05f, .05f, .95f, .95f)
        drawCameraOverlayQuad(d, so, sa, white.copy(alpha = .85f), 1.5f, dashed = true)
    }
    state.ratioGuide?.let { r ->
        ratioBox(p.width, p.height, r)?.let { b ->
            drawCameraOverlayQuad(d, so, drawCameraOverlayBox(f, b[0], b[1], b[2], b[3]), Color(0xFF29243F).copy(alpha = .5f), 3.5f, dashed = false)
            drawCameraOverlayQuad(d, so, drawCameraOverlayBox(f, b[0], b[1], b[2], b[3]), Color(0xFF8FE3FF), 2f, dashed = true)
        }
    }
    if (follow != null) {
        val a = framePt(f, 0f, 0f)
        val tl = so(a[0], a[1])
        // The badge centre is 18 density units right of and below the screen point for frame
        // corner (0, 0).
        val badge = Offset(tl.x + 18f * d, tl.y + 18f * d)
        drawCircle(FollowColor, 13f * d, badge)
        drawRoundRect(
            Color.White, Offset(badge.x - 5.5f * d, badge.y - 1.5f * d), Size(11f * d, 8.5f * d),
            CornerRadius(2f * d, 2f * d),
        )
        drawArc(
            Color.White, 180f, 180f, false, Offset(badge.x - 3.8f * d, badge.y - 7.5f * d),
            Size(7.6f * d, 9f * d), style = Stroke(2f * d, cap = StrokeCap.Round),
        )
        drawCircle(FollowColor, 1.4f * d, Offset(badge.x, badge.y + 2.8f * d))
        // getOrNull means an out‑of‑range puppet or bone index skips the marker instead of
        // throwing.
        val grp = p.rig.puppets.getOrNull(follow.g)
        val tbone = grp?.let { p.rig.bones.getOrNull(it.root) }
        if (tbone != null && !look) {
            val off = state.frame.pose.offsetOf(grp!!.root)
            val c = so(tbone.hx + off[0], tbone.hy + off[1])
            drawCircle(FollowColor.copy(alpha = .9f), 9f * d, c, style = Stroke(2f * d))
            drawLine(FollowColor, Offset(c.x - 14f * d, c.y), Offset(c.x - 6f * d, c.y), strokeWidth = 2f * d)
            drawLine(FollowColor, Offset(c.x + 6f * d, c.y), Offset(c.x + 14f * d, c.y), strokeWidth = 2f * d)
        }
    }
}

/**
 * Clamps to 0.1..8 and then takes log base 2: 4 gives 2, 20 clamps to 8 and gives 3.
 */
fun zoomToLog(z: Float) = kotlin.math.ln(z.coerceIn(0.1f, 8f)) / kotlin.math.ln(2f)

/**
 * Inverse of zoomToLog: 2 gives 4, so a round trip returns z only when z was within 0.1..8.
 */
fun logToZoom(v: Float) = 2f.pow(v)
