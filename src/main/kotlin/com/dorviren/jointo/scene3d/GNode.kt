/*
 * Holds a node's integer links, TRS transform and optional matrix; parent starts at -1.
 */
package com.dorviren.jointo.scene3d

class GNode(
    val name: String, val children: IntArray, val mesh: Int, val skin: Int,
    val t: Vec3, val r: Quat, val s: Vec3, val matrix: Mat4?,
) {
    var parent = -1
}
