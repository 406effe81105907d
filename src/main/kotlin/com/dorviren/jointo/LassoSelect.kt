package com.dorviren.jointo

/**
 * Selects the unlocked elements of the current frame's active layer that lie wholly inside the
 * lasso outline [poly] (x,y,x,y…, scene space, closed from its last point back to the first):
 * every point of a stroke, every corner of the bounds of anything else. Group members come
 * along with a selected member. Fewer than three points select nothing.
 */
fun EditorState.lassoSelect(poly: FloatArray) {
    val li = layerIndex.coerceIn(0, project.layers.size - 1)
    val n = poly.size / 2
    if (n < 3 || !layerUsable(li)) { clearSelection(); return }
    // The outline goes into the layer's space, where the elements' points are.
    val q = FloatArray(n * 2)
    for (i in 0 until n) {
        val p = toLayerOf(li, poly[i * 2], poly[i * 2 + 1])
        q[i * 2] = p[0]; q[i * 2 + 1] = p[1]
    }
    fun inside(x: Float, y: Float): Boolean {
        // Even-odd rule: a ray to the right crosses the outline an odd number of times.
        var c = false
        var j = n - 1
        for (i in 0 until n) {
            val xi = q[i * 2]; val yi = q[i * 2 + 1]; val xj = q[j * 2]; val yj = q[j * 2 + 1]
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) c = !c
            j = i
        }
        return c
    }
    val m = mats()
    val hits = frame.layers[li].filter { e ->
        if (e.locked) return@filter false
        if (e is Stroke) {
            val pts = e.pts.copyOf()
            if (m != null && e.bone >= 0 && e.bone < m.size) m[e.bone].mapPoints(pts)
            (0 until pts.size / 2).all { inside(pts[it * 2], pts[it * 2 + 1]) }
        } else {
            val b = elementBounds(e, m)
            inside(b.left, b.top) && inside(b.right, b.top) && inside(b.right, b.bottom) && inside(b.left, b.bottom)
        }
    }
    groupFocus = null
    selection = expandGroups(li, hits)
    selectedText = selection.singleOrNull() as? TextEl
    bump()
}
