package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.dorviren.jointo.scene3d.Scene3DEval
import com.dorviren.jointo.scene3d.SceneModel
import com.dorviren.jointo.scene3d.Vec3

/**
 * Draws the handle of [S3Session.gizmo] over the selection, at the places [scene3DPointerHandler]
 * hit-tests it: the move axes (x red, y green, z blue) [ViewGeo.worldLen] 70 dp long, the rotate
 * ring about y 0.02 above the object, or the scale handle 1.2 × that length above it. Nothing is
 * drawn in pose mode or while a path is drafted, where the handler tests no gizmo.
 */
internal fun DrawScope.drawScene3DGizmo(g: ViewGeo, s: S3Session, scene: SceneModel, time: Float, density: Float) {
    if (s.poseMode || s.pathDraft != null) return
    val id = s.selected ?: return
    val selPos = scene.obj(id)?.pos ?: scene.actor(id)?.let { Scene3DEval.actorAt(scene, it, time).pos } ?: return
    val o = g.toScreen(selPos) ?: return
    val len = g.worldLen(selPos, 70f * density)
    val w = 3f * density
    when (s.gizmo) {
        Gizmo3D.MOVE -> listOf(
            Vec3(1f, 0f, 0f) to Color(0xFFE5484D), Vec3(0f, 1f, 0f) to Color(0xFF30A46C), Vec3(0f, 0f, 1f) to Color(0xFF3E63DD),
        ).forEach { (ax, c) ->
            val tip = g.toScreen(selPos + ax * len) ?: return@forEach
            drawLine(c, o, tip, w)
            drawCircle(c, 5f * density, tip)
        }
        // The ring is the one ringDist tests, 0.02 above the object about y.
        Gizmo3D.ROTATE -> drawPath(ringPath(g, selPos + Vec3(0f, 0.02f, 0f), Vec3(0f, 1f, 0f), len), Color(0xFFFFC53D), style = Stroke(w))
        Gizmo3D.SCALE -> {
            val tip = g.toScreen(selPos + Vec3(0f, len * 1.2f, 0f)) ?: return
            val c = Color(0xFF8E4EC6)
            drawLine(c, o, tip, w)
            val h = 6f * density
            drawRect(c, Offset(tip.x - h, tip.y - h), androidx.compose.ui.geometry.Size(2 * h, 2 * h))
        }
    }
}
