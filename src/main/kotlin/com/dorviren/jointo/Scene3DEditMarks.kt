package com.dorviren.jointo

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
 * The screen path of a ring of world radius [r] around [c] in the plane normal to [n], spanned as in
 * [ringDist] so the drawn ring is the tested one; parts behind the camera are left out.
 */
internal fun ringPath(g: ViewGeo, c: Vec3, n0: Vec3, r: Float): Path {
    val n = n0.normalized()
    val u = n.cross(if (abs(n.y) < 0.9f) Vec3(0f, 1f, 0f) else Vec3(1f, 0f, 0f)).normalized()
    val v = n.cross(u)
    val path = Path()
    var open = false
    for (i in 0..48) {
        val a = (2 * PI * i / 48).toFloat()
        val p = g.toScreen(c + u * (cos(a) * r) + v * (sin(a) * r))
        if (p == null) { open = false; continue }
        if (open) path.lineTo(p.x, p.y) else path.moveTo(p.x, p.y)
        open = true
    }
    return path
}

/**
 * Pose mode's marks, where [scene3DPointerHandler] tests them: a dot on each joint a click can
 * pick ([POSE_BONES]), the picked bone's dot in pink with its three rings (x red, y green, z blue),
 * 60 dp wide at the joint's depth.
 */
internal fun DrawScope.drawScene3DPose(g: ViewGeo, s: S3Session, scene: SceneModel, time: Float, density: Float) {
    if (!s.poseMode) return
    val a = s.selected?.let { scene.actor(it) } ?: return
    val st = Scene3DEval.actorAt(scene, a, time)
    val rig = st.rig ?: return
    val gl = st.globals ?: return
    for (b in POSE_BONES) {
        val i = rig.map[b]
        if (i < 0) continue
        val p = g.toScreen(gl[i].translation()) ?: continue
        drawCircle(if (b == s.poseBone) JointoPink else Color.White, 4.5f * density, p)
        drawCircle(Color(0xFF2B2B3A), 4.5f * density, p, style = Stroke(1.2f * density))
    }
    val pb = s.poseBone ?: return
    if (rig.map[pb] < 0) return
    val jp = gl[rig.map[pb]].translation()
    val r = g.worldLen(jp, 60f * density)
    listOf(Vec3(1f, 0f, 0f) to Color(0xFFE5484D), Vec3(0f, 1f, 0f) to Color(0xFF30A46C), Vec3(0f, 0f, 1f) to Color(0xFF3E63DD))
        .forEach { (ax, c) -> drawPath(ringPath(g, jp, ax, r), c, style = Stroke(2.5f * density)) }
}

/** The walk path being drawn ([S3Session.pathDraft]): its ground points joined in order. */
internal fun DrawScope.drawScene3DPathDraft(g: ViewGeo, s: S3Session, density: Float) {
    val pts = s.pathDraft ?: return
    val screen = pts.mapNotNull { g.toScreen(Vec3(it[0], 0f, it[1])) }
    for (k in 1 until screen.size) drawLine(JointoPink, screen[k - 1], screen[k], 3f * density)
    screen.forEach { drawCircle(JointoPink, 5f * density, it) }
}
