package com.dorviren.jointo

import com.dorviren.jointo.gfx.Matrix

/** Stick-figure skeleton math: forward kinematics, turning the pose's angles
 *  into part transforms. */
object RigMath {

    /** Bone → world matrix for each bone (forward kinematics, parents first).
     *  The bone's own transform pivots around its HEAD; a root bone is placed
     *  at its pose offset.
     *
     *  STRETCH: when the pose has stretch data, a stretched bone is scaled along
     *  its own head→tail axis, and its children hang from a frame moved along
     *  that axis by the extra length, so they stay attached to the stretched tail
     *  without being stretched themselves. */
    fun matrices(rig: Rig, pose: Pose): Array<Matrix> {
        val out = Array(rig.bones.size) { Matrix() }
        // Only allocated when the pose has stretch data; otherwise children read the parent's
        // matrix in out directly.
        val own = if (pose.st.isEmpty()) null else arrayOfNulls<Matrix>(rig.bones.size)
        rig.bones.forEachIndexed { i, b ->
            // A child starts from its parent's frame (the stretch-corrected one
            // if there is one); a root starts at its pose offset.
            val m = when {
                // A parent index that is not below i, including -1, makes the bone a root, so no
                // matrix is read before it is built.
                b.parent in 0 until i -> Matrix(own?.get(b.parent) ?: out[b.parent])
                else -> Matrix().apply { val o = pose.offsetOf(i); setTranslate(o[0], o[1]) }
            }
            // A missing angle means no turn. pre-ops apply in bone space, before the parent frame,
            // so the turn pivots on this bone's HEAD.
            m.preRotate(pose.angles[i] ?: 0f, b.hx, b.hy)
            val s = pose.scaleOf(i)   // scale belongs to THIS bone
            if (s != 1f) m.preScale(s, 1f, b.hx, b.hy)
            if (b.parent !in 0 until i)   // picture size only on a root:
                pose.sizeOf(i).let { if (it != 1f) m.preScale(it, it, b.hx, b.hy) }  // child inherits.
            val st = pose.stretchOf(i)
            // A bone whose head equals its tail has no axis, so it is not stretched.
            if (own != null && st != 1f && (b.tx != b.hx || b.ty != b.hy)) {
                val ov = Matrix(m)  // frame for the children, before the stretch
                // Head (0,0), tail (10,0), stretch 1.5 moves the children's frame by (5,0), the
                // extra length.
                ov.preTranslate((st - 1f) * (b.tx - b.hx), (st - 1f) * (b.ty - b.hy))
                own[i] = ov
                // Turning the axis onto x, scaling x and turning back scales along the bone only.
                val ang = Math.toDegrees(Math.atan2((b.ty - b.hy).toDouble(), (b.tx - b.hx).toDouble())).toFloat()
                m.preRotate(ang, b.hx, b.hy)
                m.preScale(st, 1f, b.hx, b.hy)
                m.preRotate(-ang, b.hx, b.hy)
            }
            out[i] = m
        }
        return out
    }

    /** Where a bone's HEAD is right now in world coordinates. A child bone's
     *  head is mapped through its parent's matrix. */
    fun headWorld(rig: Rig, mats: Array<Matrix>, i: Int): FloatArray {
        val b = rig.bones[i]
        val p = floatArrayOf(b.hx, b.hy)
        if (b.parent in 0 until i) mats[b.parent].mapPoints(p) else mats[i].mapPoints(p)
        return p
    }

    /** Where a bone's TAIL is right now in world coordinates. */
    fun tailWorld(rig: Rig, mats: Array<Matrix>, i: Int): FloatArray {
        val b = rig.bones[i]
        val p = floatArrayOf(b.tx, b.ty)
        mats[i].mapPoints(p)
        return p
    }

}
