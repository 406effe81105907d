/*
 * Paints editor overlays for the targeted speech bubble on top of the canvas. It lays out the
 * bubble and maps bubble-local points to screen offsets through bubbleScreen. It then draws a
 * dashed outline and an overflow badge. Unless the bubble is being text-edited, it also draws a
 * tail grip, a rotation grip and the enabled resize handles. Nothing is drawn during playback or
 * when no bubble is targeted.
 */
package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate

// Draws the outline, overflow marker, tail grip, rotation grip and resize handles of the targeted bubble.
fun DrawScope.drawBubbleHandles(state: EditorState, tolC: Float, so: (Float, Float) -> Offset) {
    if (state.playing) return
    val e = state.bubbleTarget ?: return
    val l = Bubbles.layout(e, state.project)
    val d = density; val hw = l.w / 2f; val hh = l.h / 2f
    // s takes coordinates relative to the bubble centre, so the corners run top-left, top-right,
    // bottom-right, bottom-left in local space.
    val s = bubbleScreen(state, e, so)
    val corners = listOf(s(-hw, -hh), s(hw, -hh), s(hw, hh), s(-hw, hh))
    val p = androidx.compose.ui.graphics.Path().apply {
        corners.forEachIndexed { i, c -> if (i == 0) moveTo(c.x, c.y) else lineTo(c.x, c.y) }; close()
    }
    // контур пузыря
    drawPath(p, Color.White.copy(alpha = 0.8f), style = Stroke(3f * d))
    // The wider white stroke underneath keeps the dashed purple outline readable over dark and
    // light art alike.
    drawPath(p, JointoPurple, style = Stroke(1.5f * d, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f * d, 4f * d))))
    // маркер переполнения
    if (l.overflow) {
        val ab = s(hw, -hh)
        drawCircle(JointoPink, 9f * d, ab)
        drawLine(Color.White, ab + Offset(0f, -4f * d), ab + Offset(0f, 1.5f * d), 2.2f * d, StrokeCap.Round)
        drawCircle(Color.White, 1.3f * d, ab + Offset(0f, 4.2f * d))
    }
    // The outline and overflow badge are drawn before this return, so they stay visible while
    // typing.
    if (state.textEdit === e) return   // во время ввода — без ручек
    // ang is the screen angle of the top edge, so the grips follow any rotation in the bubble
    // transform; an unrotated bubble gives 0.
    val ang = kotlin.math.atan2((corners[1].y - corners[0].y).toDouble(), (corners[1].x - corners[0].x).toDouble()).toFloat()
    // хвостик
    if (Bubbles.hasTail(e)) {
        val tip = s(e.tailX, e.tailY)
        // A hidden tail still gets a dashed guide from the bubble centre to its tip, so the grip
        // remains connected.
        if (!Bubbles.tailVisible(e, l.w, l.h)) {
            drawLine(JointoPink.copy(alpha = 0.6f), s(0f, 0f), tip, 1.2f * d,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f * d, 3f * d)))
        }
        // The extra 45 degrees turns the square into a diamond aligned with the bubble.
        rotate(degrees = 45f + Math.toDegrees(ang.toDouble()).toFloat(), pivot = tip) {
            drawRect(Color.White, tip - Offset(6.5f * d, 6.5f * d), Size(13f * d, 13f * d))
            drawRect(JointoPink, tip - Offset(6.5f * d, 6.5f * d), Size(13f * d, 13f * d), style = Stroke(2.2f * d))
        }
    }
    // ручка поворота
    val sc = state.matScale(state.bubbleMatrix(e)).coerceAtLeast(0.001f)
    // The grip offset is divided by the clamped scale, so a tolC of 10 at scale 2 places it 12
    // local units above the top edge.
    val top = s(0f, -hh); val rot = s(0f, -hh - tolC * 2.4f / sc)
    drawLine(JointoPurple, top, rot, 1.6f * d)
    drawCircle(Color.White, 7f * d, rot); drawCircle(JointoTeal, 7f * d, rot, style = Stroke(2.5f * d))
    // 8 квадратных ручек
    for (i in 0..7) {
        if (!Bubbles.handleEnabled(e, i)) continue
        // Each direction pair is scaled by the half sizes, so a pair (1, -1) would land on the
        // top-right corner.
        val c = s(Bubbles.HANDLE_DIRS[i][0] * hw, Bubbles.HANDLE_DIRS[i][1] * hh)
        rotate(degrees = Math.toDegrees(ang.toDouble()).toFloat(), pivot = c) {
            drawRect(Color.White, c - Offset(5.5f * d, 5.5f * d), Size(11f * d, 11f * d))
            drawRect(JointoPurple, c - Offset(5.5f * d, 5.5f * d), Size(11f * d, 11f * d), style = Stroke(2f * d))
        }
    }
}
