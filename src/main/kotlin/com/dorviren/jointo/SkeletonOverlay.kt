package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * The skeleton over the frame, shown with the rig tools (Bone, Pose, Bind) and, with the View
 * menu's "İskeleti göster" on, with every tool: each bone from head to tail, its joint at the
 * tail, every root's head as the purple dot that moves its figure, and the frame's pinned points.
 * The bones are posed as shown ([EditorState.shownMats]) in the active layer's space, where the
 * Pose tool grabs them; [so] maps a scene point to the screen.
 */
fun DrawScope.drawSkeleton(state: EditorState, so: (Float, Float) -> Offset) {
    if (!state.showBones && !state.tool.rig) return
    val rig = state.project.rig
    val m = state.shownMats() ?: return
    val lm = state.layerMatrix(state.layerIndex)
    fun at(p: FloatArray): Offset { lm?.mapPoints(p); return so(p[0], p[1]) }
    val d = density
    rig.bones.indices.forEach { b ->
        val h = at(RigMath.headWorld(rig, m, b)); val t = at(RigMath.tailWorld(rig, m, b))
        // A white casing under a purple line, so the bone reads on any background.
        drawLine(Color.White.copy(alpha = .85f), h, t, strokeWidth = 5f * d, cap = StrokeCap.Round)
        drawLine(JointoPurple, h, t, strokeWidth = 2.5f * d, cap = StrokeCap.Round)
    }
    rig.bones.indices.forEach { b ->
        val t = at(RigMath.tailWorld(rig, m, b))
        drawCircle(Color.White, 5f * d, t)
        drawCircle(JointoPurple, 5f * d, t, style = Stroke(2f * d))
        if (rig.bones[b].parent < 0) {
            val h = at(RigMath.headWorld(rig, m, b))
            drawCircle(Color.White, 8f * d, h)
            drawCircle(JointoPurple, 6f * d, h)
        }
    }
    state.frame.pose.pins.forEach { (b, p) ->
        if (b !in rig.bones.indices) return@forEach
        val c = at(p.copyOf())
        drawCircle(Color.White, 7f * d, c)
        drawCircle(JointoPink, 5f * d, c)
    }
}

/**
 * The frame round the framed puppet ([puppetFramed]: the Pose tool's [EditorState.puppetHandles] or
 * the puppet picked with the Select tool, [puppetBounds]) with the corner handles that resize it
 * ([beginPuppetScale]); [so] maps a scene point to the screen.
 */
fun DrawScope.drawPuppetHandles(state: EditorState, so: (Float, Float) -> Offset) {
    if (!state.puppetFramed) return
    val b = state.selectedPuppet?.let { state.puppetBounds(it) } ?: return
    val d = density
    val quad = listOf(so(b.left, b.top), so(b.right, b.top), so(b.right, b.bottom), so(b.left, b.bottom))
    val path = quadPath(quad)
    drawPath(path, JointoPurple, style = Stroke(2f * d))
    drawCornerHandles(quad, JointoPurple)
}
