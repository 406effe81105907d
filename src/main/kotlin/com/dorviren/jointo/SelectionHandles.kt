package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * The Select tool's handles on the drawing selection ([EditorState.selectionBounds] through its
 * layer's transform), where [smartHitAt] takes them: the dashed box, the corners that scale it and
 * the grip above its top edge that turns it. A selection of texts alone shows the text's own
 * handles ([drawBubbleHandles]) instead. [tolC] is the touch tolerance in canvas units, [so] maps a
 * scene point to the screen.
 */
fun DrawScope.drawSelectionHandles(state: EditorState, tolC: Float, so: (Float, Float) -> Offset) {
    if (state.playing || state.tool != Tool.SELECT || state.selection.all { it is TextEl }) return
    val li = state.selLayer()
    if (li < 0) return
    val b = state.selectionBounds() ?: return
    val at = state.layerToScreen(li, so)
    val d = density
    val quad = boxQuad(b, at)
    val path = quadPath(quad)
    drawPath(path, Color.White.copy(alpha = 0.8f), style = Stroke(3f * d))
    drawPath(path, JointoPurple, style = Stroke(1.5f * d, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f * d, 4f * d))))
    val top = at(b.centerX(), b.top); val grip = at(b.centerX(), b.top - PUPPET_ROT_GAP * tolC)
    drawLine(JointoPurple, top, grip, strokeWidth = 1.6f * d)
    drawCornerHandles(quad, JointoPurple)
    drawCircle(Color.White, 7f * d, grip)
    drawCircle(JointoTeal, 7f * d, grip, style = Stroke(2.5f * d))
}
