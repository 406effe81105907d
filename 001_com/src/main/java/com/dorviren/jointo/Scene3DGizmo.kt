package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.dorviren.jointo.scene3d.Scene3DEval
import com.dorviren.jointo.scene3d.SceneModel
import com.dorviren.jointo.scene3d.Vec3
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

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
        Gizmo3D.ROTATE -> {
            // The ring's plane is spanned as in ringDist, so the drawn ring is the tested one.
            val c = selPos + Vec3(0f, 0.02f, 0f)
            val n = Vec3(0f, 1f, 0f)
            val u = n.cross(if (abs(n.y) < 0.9f) Vec3(0f, 1f, 0f) else Vec3(1f, 0f, 0f)).normalized()
            val v = n.cross(u)
            val path = Path()
            var open = false
            for (i in 0..48) {
                val a = (2 * PI * i / 48).toFloat()
                val p = g.toScreen(c + u * (cos(a) * len) + v * (sin(a) * len))
                if (p == null) { open = false; continue }
                if (open) path.lineTo(p.x, p.y) else path.moveTo(p.x, p.y)
                open = true
            }
            drawPath(path, Color(0xFFFFC53D), style = Stroke(w))
        }
        Gizmo3D.SCALE -> {
            val tip = g.toScreen(selPos + Vec3(0f, len * 1.2f, 0f)) ?: return
            val c = Color(0xFF8E4EC6)
            drawLine(c, o, tip, w)
            val h = 6f * density
            drawRect(c, Offset(tip.x - h, tip.y - h), androidx.compose.ui.geometry.Size(2 * h, 2 * h))
        }
    }
}
