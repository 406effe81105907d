/*
 * Computes an axis-aligned box around an asset's rest pose by transforming sampled mesh vertices
 * into asset space. Pose globals give each node's matrix. Skinned primitives blend their joint
 * matrices by vertex weight, and all other vertices use their node's own matrix. The running min
 * and max are kept in locals that add() updates.
 */
package com.dorviren.jointo.scene3d

object AssetBounds {
    /** AABB of the rest pose, CPU skinned over a sparse vertex sample
     *  (stride vertexCount / 4000, at least 1). */
    fun rest(a: GltfAsset): Pair<Vec3, Vec3> {
        // An identity root leaves the box in the asset's own space rather than the world.
        val g = Pose(a).globals(Mat4())
        var mnX = Float.MAX_VALUE; var mnY = Float.MAX_VALUE; var mnZ = Float.MAX_VALUE
        var mxX = -Float.MAX_VALUE; var mxY = -Float.MAX_VALUE; var mxZ = -Float.MAX_VALUE
        fun add(x: Float, y: Float, z: Float) {
            if (x < mnX) mnX = x; if (y < mnY) mnY = y; if (z < mnZ) mnZ = z
            if (x > mxX) mxX = x; if (y > mxY) mxY = y; if (z > mxZ) mxZ = z
        }
        for ((ni, n) in a.nodes.withIndex()) {
            if (n.mesh < 0 || ni in a.hidden) continue   // skip meshless and hidden nodes
            val sk = a.skins.getOrNull(n.skin)
            // Each skin joint's skinning matrix is its global times its inverse bind matrix,
            // indexed like the vertex joint ids.
            val jm = if (sk != null) Array(sk.joints.size) { j -> g[sk.joints[j]] * sk.ibm[j] } else null
            for (p in a.meshes[n.mesh].prims) {
                // For example, 10000 vertices give step 2, and 3000 vertices give step 1.
                val vc = p.vertexCount; val step = maxOf(1, vc / 4000)
                val j = p.joints; val w = p.weights
                var v = 0
                while (v < vc) {
                    val lx = p.pos[v * 3]; val ly = p.pos[v * 3 + 1]; val lz = p.pos[v * 3 + 2]
                    if (jm != null && j != null && w != null) {
                        var wx = 0f; var wy = 0f; var wz = 0f; var ws = 0f
                        for (k in 0 until 4) {
                            val ww = w[v * 4 + k]; if (ww <= 0f) continue
                            // joint indices outside the skin are skipped
                            val m = jm.getOrNull(j[v * 4 + k].toInt()) ?: continue
                            val q = m.transformPoint(Vec3(lx, ly, lz))
                            wx += q.x * ww; wy += q.y * ww; wz += q.z * ww; ws += ww
                        }
                        // If every weight is zero or every joint was skipped, the vertex falls
                        // back to the node's matrix.
                        if (ws > 0f) add(wx / ws, wy / ws, wz / ws)
                        else with(g[ni].transformPoint(Vec3(lx, ly, lz))) { add(x, y, z) }
                    } else with(g[ni].transformPoint(Vec3(lx, ly, lz))) { add(x, y, z) }
                    v += step
                }
            }
        }
        if (mnX > mxX) return Vec3() to Vec3()   // nothing sampled: zero box
        return Vec3(mnX, mnY, mnZ) to Vec3(mxX, mxY, mxZ)
    }
}
