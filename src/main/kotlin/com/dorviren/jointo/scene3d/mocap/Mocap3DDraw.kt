package com.dorviren.jointo.scene3d.mocap

import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Image
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PaintStrokeCap
import org.jetbrains.skia.Rect
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Drawing of the 3D motion capture views on a Skia canvas: the camera frame with the detected
 * BlazePose points over it, and the solved pose as a stick figure.
 */
object Mocap3DDraw {
    /** BlazePose point pairs joined by a line: face outline, arms, hands, trunk and legs. */
    private val EDGES = intArrayOf(
        0, 1, 1, 2, 2, 3, 3, 7, 0, 4, 4, 5, 5, 6, 6, 8, 9, 10,
        11, 12, 11, 13, 13, 15, 15, 17, 15, 19, 15, 21, 17, 19,
        12, 14, 14, 16, 16, 18, 16, 20, 16, 22, 18, 20,
        11, 23, 12, 24, 23, 24,
        23, 25, 25, 27, 27, 29, 29, 31, 27, 31,
        24, 26, 26, 28, 28, 30, 30, 32, 28, 32,
    )

    /** Points with a visibility below this are not drawn. */
    private const val MIN_VIS = 0.5f

    /**
     * Draws image fitted into r (letterboxed, aspect kept) on a dark ground, and the points of
     * result (in the image's pixels) over it: left side in orange, right side in blue.
     */
    fun camera(c: Canvas, r: Rect, image: Image?, result: BlazePoseResult?) {
        c.drawRect(r, Paint().apply { color = 0xFF0E0B1E.toInt() })
        val iw = (image?.width ?: result?.w ?: return).toFloat()
        val ih = (image?.height ?: result?.h ?: return).toFloat()
        if (iw <= 0f || ih <= 0f) return
        val s = min(r.width / iw, r.height / ih)
        val ox = r.left + (r.width - iw * s) / 2f
        val oy = r.top + (r.height - ih * s) / 2f
        image?.let { c.drawImageRect(it, Rect.makeXYWH(ox, oy, iw * s, ih * s)) }
        val res = result ?: return
        // The points are in the result's own frame size; scale them to the image drawn.
        val kx = iw / res.w.coerceAtLeast(1) * s
        val ky = ih / res.h.coerceAtLeast(1) * s
        val n = res.img.size / 3
        fun seen(i: Int) = i < n && res.vis[i] >= MIN_VIS
        val line = Paint().apply {
            color = 0xE6FFFFFF.toInt(); mode = PaintMode.STROKE; strokeWidth = 3f; strokeCap = PaintStrokeCap.ROUND; isAntiAlias = true
        }
        var e = 0
        while (e < EDGES.size) {
            val a = EDGES[e]; val b = EDGES[e + 1]; e += 2
            if (!seen(a) || !seen(b)) continue
            c.drawLine(ox + res.imgX(a) * kx, oy + res.imgY(a) * ky, ox + res.imgX(b) * kx, oy + res.imgY(b) * ky, line)
        }
        val dot = Paint().apply { isAntiAlias = true }
        for (i in 0 until n) {
            if (!seen(i)) continue
            // BlazePose numbers left-side points odd and right-side points even (past the eyes);
            // points 1-3 are the left eye and 4-6 the right eye.
            dot.color = when {
                i == 0 -> 0xFFFFFFFF.toInt()
                i in 1..3 -> 0xFFFF9F43.toInt()
                i in 4..6 -> 0xFF4FA3FF.toInt()
                i % 2 == 1 -> 0xFFFF9F43.toInt()
                else -> 0xFF4FA3FF.toInt()
            }
            c.drawCircle(ox + res.imgX(i) * kx, oy + res.imgY(i) * ky, 4f, dot)
        }
    }

    /**
     * Draws pose as a stick figure in r, turned by yaw degrees about the vertical axis and seen from
     * the front (+Z towards the viewer), with a floor line at height 0 and trail (past root
     * positions, oldest first) as a fading line on it. Sizes follow prop: the figure's height
     * (with 0.6 m of room) fills the height of r.
     */
    fun stick(
        c: Canvas, r: Rect, pose: HumanoidPose?, prop: HumanoidProportions, yaw: Double,
        trail: List<Vec3> = emptyList(),
    ) {
        c.drawRect(r, Paint().apply { color = 0xFF17122E.toInt() })
        val a = Math.toRadians(yaw)
        val ca = cos(a); val sa = sin(a)
        // Metres to pixels: a 2.2 m tall view, feet 12 % above the bottom edge.
        val scale = (r.height / 2.2).toFloat()
        val cx = r.left + r.width / 2f
        val floorY = r.bottom - r.height * 0.12f
        fun px(p: Vec3): Float = cx + ((p.x * ca + p.z * sa) * scale).toFloat()
        fun py(p: Vec3): Float = floorY - (p.y * scale).toFloat()

        val floor = Paint().apply { color = 0x40FFFFFF; strokeWidth = 1.5f; isAntiAlias = true }
        c.drawLine(r.left + r.width * 0.1f, floorY, r.right - r.width * 0.1f, floorY, floor)
        if (pose == null) return
        // The figure stands where the root is, so the trail is drawn relative to the live root.
        val base = Vec3(pose.root.x, 0.0, pose.root.z)
        if (trail.size >= 2) {
            val tp = Paint().apply { mode = PaintMode.STROKE; strokeWidth = 2f; isAntiAlias = true }
            for (i in 1 until trail.size) {
                val alpha = (40 + 180 * i / trail.size).coerceAtMost(255)
                tp.color = (alpha shl 24) or 0x00FFD166
                val p0 = trail[i - 1] - base; val p1 = trail[i] - base
                c.drawLine(px(Vec3(p0.x, 0.0, p0.z)), py(Vec3(p0.x, 0.0, p0.z)), px(Vec3(p1.x, 0.0, p1.z)), py(Vec3(p1.x, 0.0, p1.z)), tp)
            }
        }
        val fk = HumanoidFK.solve(Vec3(0.0, pose.root.y, 0.0), pose.rootRot, pose.local, prop)
        val bone = Paint().apply {
            mode = PaintMode.STROKE; strokeWidth = 5f; strokeCap = PaintStrokeCap.ROUND; isAntiAlias = true
        }
        fun colorOf(name: String): Int = when {
            name.startsWith("left") -> 0xFFFF9F43.toInt()
            name.startsWith("right") -> 0xFF4FA3FF.toInt()
            else -> 0xFFF4EDE0.toInt()
        }
        for ((b, parent) in HumanBones.PARENT) {
            if (parent == null) continue
            val p0 = fk.pos[parent] ?: continue
            val p1 = fk.pos[b] ?: continue
            bone.color = colorOf(b)
            c.drawLine(px(p0), py(p0), px(p1), py(p1), bone)
        }
        for (b in prop.tips.keys) {
            val p0 = fk.pos[b] ?: continue
            val p1 = fk.pos[b + "_tip"] ?: continue
            bone.color = colorOf(b)
            c.drawLine(px(p0), py(p0), px(p1), py(p1), bone)
        }
        val joint = Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true }
        fk.pos.forEach { (k, p) -> if (!k.endsWith("_tip")) c.drawCircle(px(p), py(p), 3.5f, joint) }
    }
}
