package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.dorviren.jointo.gfx.RectF

/**
 * The Transform tool's handles on the active layer ([layerBounds] through the layer's transform):
 * its box, the corners that scale it and the grip that turns it (see [layerBegin]). [tolC] is the
 * touch tolerance in canvas units, [so] maps a scene point to the screen.
 */
fun DrawScope.drawLayerHandles(state: EditorState, tolC: Float, so: (Float, Float) -> Offset) {
    val li = state.layerIndex
    val b = state.layerBounds(li) ?: return
    val at = state.layerToScreen(li, so)
    val d = density
    val quad = boxQuad(b, at)
    val path = quadPath(quad)
    drawPath(path, JointoPink, style = Stroke(2f * d))
    val top = at(b.centerX(), b.top); val grip = at(b.centerX(), b.top - PUPPET_ROT_GAP * tolC)
    drawLine(JointoPink, top, grip, strokeWidth = 2f * d)
    drawCornerHandles(quad, JointoPink)
    drawCircle(Color.White, 7f * d, grip)
    drawCircle(JointoTeal, 7f * d, grip, style = Stroke(3f * d))
}

/** Maps a point of layer [li] through the layer's transform and [so] to the screen. */
internal fun EditorState.layerToScreen(li: Int, so: (Float, Float) -> Offset): (Float, Float) -> Offset {
    val m = layerMatrix(li)
    return { x, y -> val p = floatArrayOf(x, y); m?.mapPoints(p); so(p[0], p[1]) }
}

/** The screen corners of the layer box [b] through [at], clockwise from its top left. */
internal fun boxQuad(b: RectF, at: (Float, Float) -> Offset) =
    listOf(at(b.left, b.top), at(b.right, b.top), at(b.right, b.bottom), at(b.left, b.bottom))

/** The closed outline through the screen corners [quad] of a box. */
internal fun quadPath(quad: List<Offset>) =
    Path().apply { quad.forEachIndexed { i, o -> if (i == 0) moveTo(o.x, o.y) else lineTo(o.x, o.y) }; close() }

/** The corner handles of a box's outline [quad]: white dots ringed in [colour]. */
internal fun DrawScope.drawCornerHandles(quad: List<Offset>, colour: Color) =
    quad.forEach { drawCircle(Color.White, 6f * density, it); drawCircle(colour, 6f * density, it, style = Stroke(2.5f * density)) }
