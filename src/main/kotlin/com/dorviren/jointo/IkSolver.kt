/*
 * Turns bones toward a target point by changing angles in a Pose. solve() treats a bone and its
 * parent as a two-bone chain: it places the elbow by the law of cosines, rotates the parent so its
 * tail reaches that elbow, recomputes matrices, then aims the child at the target, with rotate()
 * doing each turn and applying joint limits.
 */
package com.dorviren.jointo

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sign

/** İki kemikli IK. Dönüş: çözülen kemikler (en uç önce). */
object IkSolver {
    fun solve(rig: Rig, pose: Pose, bone: Int, x: Float, y: Float, bend: MutableMap<Int, Int>? = null): List<Int> {
        val pi = rig.bones[bone].parent
        // A bone without a parent, or whose parent is a root, is aimed straight at the target on
        // its own.
        if (pi < 0 || rig.bones[pi].parent < 0) {
            // tek kemik: açısını hedefe yönelt
            val m = RigMath.matrices(rig, pose)
            val head = RigMath.headWorld(rig, m, bone); val tip = RigMath.tailWorld(rig, m, bone)
            rotate(rig, pose, bone, head, tip, floatArrayOf(x, y))
            return listOf(bone)
        }
        val m = RigMath.matrices(rig, pose)
        val s = RigMath.headWorld(rig, m, pi)
        var elbow = RigMath.headWorld(rig, m, bone)
        var end = RigMath.tailWorld(rig, m, bone)
        val l1 = Math.hypot((elbow[0] - s[0]).toDouble(), (elbow[1] - s[1]).toDouble()).toFloat()
        val l2 = Math.hypot((end[0] - elbow[0]).toDouble(), (end[1] - elbow[1]).toDouble()).toFloat()
        if (l1 < 1e-3f || l2 < 1e-3f) {
            rotate(rig, pose, bone, elbow, end, floatArrayOf(x, y))
            return listOf(bone)
        }
        val tx = x - s[0]; val ty = y - s[1]
        val d0 = Math.hypot(tx.toDouble(), ty.toDouble()).toFloat()
        // Clamps the reach to what the chain can span: with l1 = 3 and l2 = 4, a target 10 away
        // uses d = 6.999 and a target 0.5 away uses d = 1.001.
        val d = d0.coerceIn(abs(l1 - l2) + 1e-3f, l1 + l2 - 1e-3f)
        val ang0 = if (d0 < 1e-4f) atan2((end[1] - s[1]).toDouble(), (end[0] - s[0]).toDouble()).toFloat()
                   else atan2(ty.toDouble(), tx.toDouble()).toFloat()
        // The law of cosines gives the shoulder angle between the target line and the upper bone:
        // l1 = 3, l2 = 4, d = 5 gives acos(0.6), about 0.93 radians.
        val ang1 = acos(((l1 * l1 + d * d - l2 * l2) / (2f * l1 * d)).coerceIn(-1f, 1f))
        val side = cross(end[0] - s[0], end[1] - s[1], elbow[0] - s[0], elbow[1] - s[1])
        val bend2: Int
        // A clearly bent chain records its bend side in the map; a nearly straight one reuses the
        // stored side, or 1 when none is stored.
        if (abs(side) > 0.01f * l1 * l2) { bend2 = sign(side).toInt(); bend?.set(bone, bend2) }
        else bend2 = bend?.get(bone) ?: 1
        // önce üst kemiği dirsek hedefine döndür
        val u = floatArrayOf(cos(ang0), sin(ang0))
        val elbowNew = floatArrayOf(s[0] + l1 * cos(ang0 + ang1), s[1] + l1 * sin(ang0 + ang1))
        val toSide = cross(u[0], u[1], elbowNew[0] - s[0], elbowNew[1] - s[1])
        // Of the two elbow solutions, the one on the same side of the target line as the current
        // bend is kept.
        val targetElbow = if (sign(toSide).toInt() == bend2) elbowNew
            else floatArrayOf(s[0] + l1 * cos(ang0 - ang1), s[1] + l1 * sin(ang0 - ang1))
        rotate(rig, pose, pi, s, elbow, targetElbow)
        // sonra dirsek kemiğini: ucu hedefe
        val m2 = RigMath.matrices(rig, pose)
        elbow = RigMath.headWorld(rig, m2, bone); end = RigMath.tailWorld(rig, m2, bone)
        val targetEnd = floatArrayOf(s[0] + d * u[0], s[1] + d * u[1])
        rotate(rig, pose, bone, elbow, end, targetEnd)
        return listOf(bone, pi)
    }

    private fun cross(ax: Float, ay: Float, bx: Float, by: Float) = ax * by - ay * bx
    private fun angleOf(h: FloatArray, p: FloatArray) = Math.toDegrees(atan2((p[1] - h[1]).toDouble(), (p[0] - h[0]).toDouble())).toFloat()
    private fun wrap(aIn: Float): Float {
        var a = aIn
        while (a > 180f) a -= 360f; while (a < -180f) a += 360f; return a
    }
    /** h→p yönünü h→q yönüne çeviren açıyı ekler; eklem sınırına uyar. */
    private fun rotate(rig: Rig, pose: Pose, i: Int, h: FloatArray, p: FloatArray, q: FloatArray) {
        val delta = wrap(angleOf(h, q) - angleOf(h, p))
        if (abs(delta) < 1e-4f) return
        val cur = pose.angles[i] ?: 0f
        val m0 = RigMath.matrices(rig, pose); val tip0 = RigMath.tailWorld(rig, m0, i)
        val before = angleOf(h, tip0)
        pose.angles[i] = cur + delta
        val m1 = RigMath.matrices(rig, pose); val tip1 = RigMath.tailWorld(rig, m1, i)
        val after = angleOf(h, tip1)
        // If measuring the tip shows it turned opposite to delta, the angle is set with the
        // negated delta instead.
        if (wrap(after - before) * delta < 0) pose.angles[i] = cur - delta  // yanlış yöne döndü
        val b = rig.bones[i]
        if (b.limited) pose.angles[i] = (pose.angles[i] ?: 0f).coerceIn(b.min, b.max)
    }
}
