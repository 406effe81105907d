package com.dorviren.jointo

import java.util.UUID
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** Starter projects built from templates, plus helpers that apply rig motions and poses. */
object Templates {

    private const val INK = 0xFF1F1F2E.toInt()

    /** Build a new project from a template. */
    fun create(
        kind: TemplateKind, name: String, aspect: Aspect,
        fps: Int, bg: Int, bgImage: String?,
    ): Project {
        val p = Project(
            UUID.randomUUID().toString(), name,
            aspect.w, aspect.h, fps, "GIF",
            bg, bgImage ?: kind.scene,
        )
        // Derived after bgImage has fallen back to the template scene.
        p.bgMode = Scene.modeFor(p.bgImage)
        when (kind) {
            TemplateKind.BLANK -> {}
            TemplateKind.PITIR, TemplateKind.CAT, TemplateKind.ROBO -> {
                // Name the starter layer accordingly and append one rigged puppet.
                p.layers[0].name = tr("Kukla")
                val part = Puppets.build(kind.puppet!!, p)
                p.frames[0].layers[0].addAll(part)
                // Runs after the puppet is added, because the generated frames are deep copies of
                // frame 0.
                applyMotion(p, 0, kind.motion!!, replace = true)
            }
            // walk reads bones 0..9, which rigDoll creates, so rigDoll must run first.
            TemplateKind.WALKER -> { rigDoll(p); walk(p) }
            TemplateKind.RIG_DOLL -> rigDoll(p)
            TemplateKind.BALL -> ball(p)
        }
        return p
    }

    /**
     * Generate one pose per step of [motion] for rig group [group] and apply them with [applyPoses].
     * Returns [from] if the group doesn't exist.
     *
     * @param replace true = the generated frames replace all frames of the project;
     *                false = they are inserted after [from].
     */
    fun applyMotion(p: Project, from: Int, motion: Motion, replace: Boolean, group: Int = 0): Int {
        val g = p.rig.puppets.getOrNull(group) ?: return from
        val (s, gh) = motionScale(p, g)
        val poses = (0 until motion.frames).map { motion.pose(it, s, gh) }
        return applyPoses(p, from, poses, replace, group)
    }

    /** Bone-length scale + body height for [g]. */
    fun motionScale(p: Project, g: RigGroup): Pair<Float, Float> {
        val b0 = p.rig.bones[g.start]
        // s is the first bone's length over 190.4; a 380.8-long first bone gives s = 2.
        val s = hypot((b0.tx - b0.hx).toDouble(), (b0.ty - b0.hy).toDouble()).toFloat() / 190.4f
        var lo = Float.MAX_VALUE; var hi = -Float.MAX_VALUE
        // Clamped so a group reaching past the end of the bone list reads only the existing bones.
        for (i in g.start until minOf(p.rig.bones.size, g.start + g.count)) {
            val b = p.rig.bones[i]
            lo = min(lo, min(b.hy, b.ty)); hi = max(hi, max(b.hy, b.ty))
        }
        // If all bones share one height, or the range holds no bones (lo and hi keep their start
        // values), height falls back to 520.8 * s.
        return s to (if (hi > lo) hi - lo else 520.8f * s)
    }

    /**
     * Write [poses] to group [group], one frame each, based on frame [from]. Returns the index of
     * the first new frame, or [from] if the group doesn't exist or there are no poses.
     */
    fun applyPoses(
        p: Project, from: Int, poses: List<Pose>, replace: Boolean, group: Int = 0,
    ): Int {
        val g = p.rig.puppets.getOrNull(group) ?: return from
        if (poses.isEmpty()) return from
        val base = p.frames[from]
        // Snapshot taken before frames are cleared or inserted, so replace mode still reads the
        // original poses.
        val old = p.frames.toList()
        // The motion's dx/dy are added to the base frame's root offset, so the puppet moves
        // relative to where it already stands.
        val baseOff = base.pose.offsetOf(g.root)                        // keep root where it is
        val made = poses.mapIndexed { k, mp ->
            base.deepCopy().apply {
                // In replace mode the k-th new frame starts from the pose of old frame k, wrapping
                // with k % old.size, so poses on bones outside the group carry over. In insert
                // mode every new frame starts from the base pose.
                val pose = (if (replace) old[k % old.size].pose else base.pose).copyPose()
                // group's bones: clear, then set the pose's values
                for (i in 0 until g.count) {
                    // Both entries are removed first, so a bone the motion pose leaves null ends
                    // up with no angle or scale rather than one copied from the source pose.
                    pose.angles.remove(g.start + i); pose.sx.remove(g.start + i)
                    mp.angles[i]?.let { pose.angles[g.start + i] = it }
                    // A scale of exactly 1 is never stored; only non-unit scales are written.
                    mp.sx[i]?.let { if (it != 1f) pose.sx[g.start + i] = it }
                }
                pose.setOffset(g.root, baseOff[0] + mp.dx, baseOff[1] + mp.dy)
                this.pose = pose
                hold = 1
            }
        }
        // Replace mode returns 0; insert mode puts the frames right after from and returns from +
        // 1.
        return if (replace) { p.frames.clear(); p.frames.addAll(made); 0 }
        else { p.frames.addAll(from + 1, made); from + 1 }
    }

    // ---- shapes ---------------------------------------------------------------------------

    private fun circle(cx: Float, cy: Float, r: Float, n: Int = 36): FloatArray {
        // n + 1 points; the last one equals the first and closes the ring. With n = 36 that is 74
        // floats.
        val o = FloatArray(2 * (n + 1))
        for (i in 0 until n + 1) {
            val a = i.toDouble() / n * 2 * Math.PI
            o[2 * i] = (cx + r * cos(a)).toFloat()
            o[2 * i + 1] = (cy + r * sin(a)).toFloat()
        }
        return o
    }

    /** Add a bone from ([hx], [hy]) to ([tx], [ty]), body-relative, scaled by [s] around ([cx], [cy]). */
    private fun bone(p: Project, cx: Float, s: Float, cy: Float, par: Int, hx: Float, hy: Float, tx: Float, ty: Float): Boolean {
        return p.rig.bones.add(Bone(par, cx + hx * s, cy + hy * s, cx + tx * s, cy + ty * s))
    }

    private fun line(p: Project, f: MutableList<Element>, w: Float, b: Int) {
        val bn = p.rig.bones[b]
        f.add(Stroke(floatArrayOf(bn.hx, bn.hy, bn.tx, bn.ty), INK, w, false, b))
    }

    private fun ellipseFill(cx: Float, cy: Float, rx: Float, ry: Float, color: Int, cell: Int = 2): Fill {
        val out = ArrayList<Int>()
        // Rows are in cell units. Each row adds three ints: row, first cell, last cell.
        val y0 = ((cy - ry) / cell).toInt()
        val y1 = ((cy + ry) / cell).toInt()
        for (gy in y0..y1) {
            val yy = (gy + 0.5f) * cell - cy
            val k = 1f - (yy * yy) / (ry * ry)
            // Rows outside the ellipse are skipped; this also keeps sqrt from getting a negative
            // value.
            if (k <= 0f) continue
            val half = rx * sqrt(k)
            out.add(gy); out.add(((cx - half) / cell).toInt()); out.add(((cx + half) / cell).toInt())
        }
        return Fill(out.toIntArray(), cell, color)
    }

    /** Outline points approximating an ellipse. */
    private fun circleXY(cx: Float, cy: Float, rx: Float, ry: Float, n: Int = 40): FloatArray {
        val o = FloatArray(2 * (n + 1))
        for (i in 0 until n + 1) {
            val a = i.toDouble() / n * 2 * Math.PI
            o[2 * i] = (cx + rx * cos(a)).toFloat()
            o[2 * i + 1] = (cy + ry * sin(a)).toFloat()
        }
        return o
    }

    // ---- Bouncing ball: one squashing ball over a ground line ------------------------------

    private fun ball(p: Project) {
        p.layers.clear()
        p.layers += Layer(tr("Zemin"))
        p.layers += Layer(tr("Top"))
        p.frames.clear()
        // Scale against a 1000-unit shorter side; a 1080x1920 canvas gives s = 1.08.
        val s = min(p.width, p.height) / 1000f
        val groundY = p.height * 0.78f
        val r = 70f * s
        val n = 8
        for (k in 0 until n) {
            // ph runs from 0 to 7π/8, so lift is 0 at k = 0 and peaks at k = 4.
            val ph = k.toDouble() / n * Math.PI
            val lift = sin(ph).toFloat()                 // 0 on ground, 1 at apex
            val contact = 1f - lift
            // Only frame 0 squashes: rx = 1.224r, ry = 0.72r.
            val squash = if (k == 0) 0.28f else 0.0f     // squash on touchdown
            val rx = r * (1f + squash * 0.8f)
            val ry = r * (1f - squash)
            // At lift 0 the ball's bottom edge sits on the ground line.
            val cy = groundY - ry - lift * 320f * s
            val cx = p.width * (0.18f + 0.64f * k / (n - 1))
            val ground = mutableListOf<Element>(
                Stroke(floatArrayOf(p.width * 0.08f, groundY, p.width * 0.92f, groundY), INK, 10f * s)
            )
            val top = mutableListOf<Element>(
                ellipseFill(cx, cy, rx, ry, 0xFFFF4D6D.toInt()),
                Stroke(circleXY(cx, cy, rx, ry), INK, 8f * s)
            )
            if (contact > 2f) {
                top.clear()
            }
            p.frames += Frame(mutableListOf(ground, top))
        }
    }

    // ---- Rig doll: bones + a segmented skeleton ------------------------------------------

    private fun rigDoll(p: Project) {
        val s = min(p.width, p.height) / 1000f
        val cx = p.width / 2f
        val cy = p.height / 2f - 20f * s
        // bones in body-relative coordinates
        bone(p, cx, s, cy, -1, 0f, 60f, 0f, -110f)   // 0 spine
        bone(p, cx, s, cy, 0, 0f, -110f, 0f, -190f)  // 1 head
        bone(p, cx, s, cy, 0, 0f, -95f, -80f, -20f)  // 2 arm L
        bone(p, cx, s, cy, 2, -80f, -20f, -140f, 45f)// 3 forearm L
        bone(p, cx, s, cy, 0, 0f, -95f, 80f, -20f)   // 4 arm R
        bone(p, cx, s, cy, 4, 80f, -20f, 140f, 45f)  // 5 forearm R
        bone(p, cx, s, cy, 0, 0f, 60f, -45f, 190f)   // 6 leg L
        bone(p, cx, s, cy, 6, -45f, 190f, -55f, 320f)// 7 shin L
        bone(p, cx, s, cy, 0, 0f, 60f, 45f, 190f)    // 8 leg R
        bone(p, cx, s, cy, 8, 45f, 190f, 55f, 320f)  // 9 shin R
        p.rig.kind = "humanoid"
        val f = p.frames[0].layers[0]
        val w = 14f * s
        // head ring + line segments per bone for the body look
        line(p, f, w, 0) // spine
        f.add(Stroke(circle(cx, cy - 150f * s, 42f * s), INK, w, false, 1))
        listOf(2, 3, 4, 5, 6, 7, 8, 9).forEach { b -> line(p, f, w, b) }
    }

    // ---- Walker: eight-frame walk cycle --------------------------------------------------

    private fun walk(p: Project) {
        p.frames.clear()
        val n = 8
        for (k in 0 until n) {
            val t = k.toDouble() / n * 2 * Math.PI
            val base = Frame(p.layers.map { mutableListOf<Element>() }.toMutableList())
            val a = linkedMapOf<Int, Float>()
            a[6] = (24 * sin(t)).toFloat()               // leg L swing
            a[8] = (-24 * sin(t)).toFloat()              // leg R
            // max(0, …) lets the knees bend only one way. The right shin runs half a cycle behind
            // the left.
            a[7] = (28 * Math.max(0.0, sin(t + Math.PI / 3))).toFloat()
            a[9] = (28 * Math.max(0.0, sin(t + Math.PI / 3 + Math.PI))).toFloat()
            a[2] = (-26 * sin(t)).toFloat()              // arm swing opposite
            a[4] = (26 * sin(t)).toFloat()
            a[3] = -18f; a[5] = 18f                      // elbows bent
            a[1] = (4 * sin(2 * t)).toFloat()            // head bob
            // The vertical bob uses 2t, so it repeats twice per walk cycle.
            base.pose = Pose(0f, (7 * cos(2 * t)).toFloat(), a)
            p.frames += base
        }
        // Every frame gets its own copy of the bone-linked strokes.
        val proto = rigProto(p)
        p.frames.forEach { f -> proto.forEach { f.layers[0].add(it.copyElement()) } }
    }

    /** Bone-linked strokes for the walker, in the same style as the rig doll. */
    private fun rigProto(p: Project): List<Element> {
        val s = min(p.width, p.height) / 1000f
        val cx = p.width / 2f
        val cy = p.height / 2f - 20f * s
        val out = ArrayList<Element>()
        val w = 14f * s
        val b = p.rig.bones
        // spine, head circle + limbs, all bone-anchored
        out.add(Stroke(floatArrayOf(b[0].hx, b[0].hy, b[0].tx, b[0].ty), INK, w, false, 0))
        out.add(Stroke(circle(cx, cy - 150f * s, 42f * s), INK, w, false, 1))
        for (i in 2..9) out.add(Stroke(floatArrayOf(b[i].hx, b[i].hy, b[i].tx, b[i].ty), INK, w, false, i))
        return out
    }
}
