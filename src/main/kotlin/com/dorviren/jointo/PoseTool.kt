package com.dorviren.jointo

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * The Pose tool's press at scene point ([sx], [sy]) within [tol]. A corner of the framed puppet
 * resizes it ([beginPuppetScale]); a root's head (the purple root) moves its figure; a bone's
 * tail turns the bone as [EditorState.poseMode] says, and in [PoseMode.PIN] a tap on it pins that
 * point or lets it go. A press on a puppet frames it ([selectPuppet], [EditorState.puppetHandles]).
 * A drag is one undo step.
 */
fun EditorState.poseBegin(sx: Float, sy: Float, tol: Float) {
    if (puppetHandles && beginPuppetScale(sx, sy, tol)) {
        toolDrag = ToolDrag.PuppetSize; gestureActive = true; return
    }
    // The skeleton is posed in the active layer's space, where its drawing is.
    val (x, y) = toLayerOf(layerIndex, sx, sy).let { it[0] to it[1] }
    val rig = project.rig
    val m = mats() ?: run { message = tr("Önce iskelet ekleyin"); return }
    // The grips: every root's head and every bone's tail; the nearest within the tolerance wins.
    val grips = rig.bones.indices.flatMap { b ->
        listOfNotNull(
            if (rig.bones[b].parent < 0) Triple(b, true, RigMath.headWorld(rig, m, b)) else null,
            Triple(b, false, RigMath.tailWorld(rig, m, b)),
        )
    }
    val g = grips.map { it to hypot(it.third[0] - x, it.third[1] - y) }
        .filter { it.second <= tol }.minByOrNull { it.second }?.first
    val pg = g?.let { rig.groupOf(it.first).takeIf { p -> p >= 0 } } ?: puppetAt(sx, sy)
    if (pg != null) { selectPuppet(pg); puppetHandles = true } else { puppetHandles = false; bump() }
    val (b, root, at) = g ?: return
    pushUndo(); editKey = null
    val ps = frame.pose
    if (!root && poseMode == PoseMode.PIN) {
        // A tap on a joint's end pins it where it is now, or lets a pinned one go.
        if (ps.pins.remove(b) == null) ps.pins[b] = at
        touch()
        return
    }
    toolDrag = ToolDrag.Joint(
        b, root, x, y, ps.offsetOf(b).copyOf(), RigMath.headWorld(rig, m, b), at, ps.stretchOf(b),
    )
    gestureActive = true
}

/** Continues the Pose tool's drag [d] to scene point ([sx], [sy]); pinned points stay where they are. */
fun EditorState.poseMove(d: ToolDrag.Joint, sx: Float, sy: Float) {
    val (x, y) = toLayerOf(layerIndex, sx, sy).let { it[0] to it[1] }
    val rig = project.rig
    if (d.bone !in rig.bones.indices) return
    d.moved = true
    if (d.root) {
        // The root moves the figure by the drag: a root key in key mode with Record on.
        val nx = d.o0[0] + x - d.x0; val ny = d.o0[1] + y - d.y0
        if (project.keyMode && record) {
            val tr0 = Track.rootTrack(d.bone)
            sameStep("key:$tr0:null")
            putKeyValue(tr0, null, floatArrayOf(nx, ny))
        } else frame.pose.setOffset(d.bone, nx, ny)
        keepPins(-1)
        touch()
        return
    }
    val ps = frame.pose.copyPose()
    val turned = when (poseMode) {
        PoseMode.IK -> IkSolver.solve(rig, ps, d.bone, x, y, d.bend)
        PoseMode.FREE -> {
            // The children turn back by what the bone turned, so they keep their angle.
            val a0 = ps.angles[d.bone] ?: 0f
            aimBone(rig, ps, d.bone, x, y)
            val da = (ps.angles[d.bone] ?: 0f) - a0
            val kids = rig.bones.indices.filter { rig.bones[it].parent == d.bone }
            kids.forEach { ps.angles[it] = (ps.angles[it] ?: 0f) - da }
            kids + d.bone
        }
        PoseMode.STRETCH -> {
            // The bone grows or shrinks by the pointer's distance from its head against the press.
            val l0 = hypot(d.tail0[0] - d.head0[0], d.tail0[1] - d.head0[1])
            if (l0 > 1f) {
                val st = (d.st0 * hypot(x - d.head0[0], y - d.head0[1]) / l0).coerceIn(0.2f, 5f)
                ps.st[d.bone] = st
                // Set on the frame first: a rebake keeps the frame's stretch.
                frame.pose.st[d.bone] = st
            }
            aimBone(rig, ps, d.bone, x, y)
            listOf(d.bone)
        }
        else -> { aimBone(rig, ps, d.bone, x, y); listOf(d.bone) }
    }
    turned.forEach { poseAngle(it, ps.angles[it] ?: 0f) }
    keepPins(d.bone)
    touch()
}

/** Finishes the Pose tool's drag [d]; a press that moved nothing drops its undo step. */
fun EditorState.poseEnd(d: ToolDrag.Joint) {
    if (!d.moved) dropUndoStep()
    touchAll()
}

/** Keeps the drag on the undo step its press took: the next edit of [k] opens none. */
private fun EditorState.sameStep(k: String) {
    editKey = k; editAt = System.currentTimeMillis()
}

/** [setBoneAngle] within the drag's undo step (its key is the one setBoneAngle and putKeyValue use). */
private fun EditorState.poseAngle(b: Int, deg: Float) {
    sameStep(if (project.keyMode && record) "key:$b:null" else "bone:$b")
    setBoneAngle(b, deg)
}

/**
 * Each pinned point stays where it was pinned: its limb is bent to it by [IkSolver.solve]. The
 * pins on the dragged bone or on a child of it are left to the drag.
 */
private fun EditorState.keepPins(dragged: Int) {
    val rig = project.rig
    frame.pose.pins.toList().forEach { (b, p) ->
        if (b !in rig.bones.indices || b == dragged || (dragged >= 0 && rig.bones[b].parent == dragged)) return@forEach
        val ps = frame.pose.copyPose()
        IkSolver.solve(rig, ps, b, p[0], p[1]).forEach { poseAngle(it, ps.angles[it] ?: 0f) }
    }
}

/** Turns bone [b] of [ps] about its head so its tail points at ([x], [y]), within its limits. */
private fun aimBone(rig: Rig, ps: Pose, b: Int, x: Float, y: Float) {
    fun ang(h: FloatArray, px: Float, py: Float) =
        Math.toDegrees(atan2((py - h[1]).toDouble(), (px - h[0]).toDouble())).toFloat()
    fun wrap(a: Float): Float { var v = a % 360f; if (v > 180f) v -= 360f; if (v < -180f) v += 360f; return v }
    val m0 = RigMath.matrices(rig, ps)
    val h = RigMath.headWorld(rig, m0, b); val t = RigMath.tailWorld(rig, m0, b)
    if (hypot(t[0] - h[0], t[1] - h[1]) < 1e-3f) return
    val delta = wrap(ang(h, x, y) - ang(h, t[0], t[1]))
    if (abs(delta) < 1e-4f) return
    val cur = ps.angles[b] ?: 0f
    ps.angles[b] = cur + delta
    // A mirrored figure turns the other way for the same pose angle: the tail's move decides.
    val t1 = RigMath.tailWorld(rig, RigMath.matrices(rig, ps), b)
    if (wrap(ang(h, t1[0], t1[1]) - ang(h, t[0], t[1])) * delta < 0) ps.angles[b] = cur - delta
    val bone = rig.bones[b]
    if (bone.limited) ps.angles[b] = (ps.angles[b] ?: 0f).coerceIn(bone.min, bone.max)
}
