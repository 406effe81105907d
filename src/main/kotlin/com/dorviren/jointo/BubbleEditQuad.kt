package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.platform.Typeface
import com.dorviren.jointo.gfx.getSkia

private val families = HashMap<String, FontFamily>()

/** Rotation angle (degrees) of a text element's bubble matrix. */
fun bubbleDeg(state: EditorState, e: TextEl): Float {
    val v = FloatArray(9); state.bubbleMatrix(e).getValues(v)
    // In the row-major 3x3 values, entries 0 and 3 are the scaled cos and sin. A 90° turn gives 0
    // and 1, so atan2 yields 90.
    return Math.toDegrees(Math.atan2(v[3].toDouble(), v[0].toDouble())).toFloat()
}

/** Quad (screen px) of the bubble being edited — 4 corners spanning the inner rect
 *  and the text block, mapped to the screen. */
fun bubbleEditQuad(state: EditorState, so: (Float, Float) -> Offset): List<Offset>? {
    val e = state.textEdit ?: return null
    val lay = Bubbles.layout(e, state.project)
    val toScr = bubbleScreen(state, e, so)
    // The text block can reach past the inner rect, so the quad spans whichever extends further.
    val ytop = minOf(lay.inner.top, lay.textY)
    val yb = maxOf(lay.inner.bottom, lay.textY + lay.block.height)
    return listOf(
        toScr(lay.inner.left, ytop), toScr(lay.inner.right, ytop),
        toScr(lay.inner.right, yb), toScr(lay.inner.left, yb),
    )
}

/** True if p lies inside the convex quad q: p must be on the same side of every edge. */
fun insideQuad(q: List<Offset>, p: Offset): Boolean {
    var sign = 0
    for (i in 0..3) {
        val a = q[i]; val b = q[(i + 1) % 4]
        val c = (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x)
        val s = if (c > 0f) 1 else if (c < 0f) -1 else 0
        // A zero cross product means p lies on that edge's line; skipping it lets points on the
        // border count as inside.
        if (s == 0) continue
        if (sign == 0) sign = s else if (s != sign) return false
    }
    return true
}

/** Compose FontFamily for a TextEl's face, cached by family name; falls back to
 *  the default family when no platform face is available. */
fun familyOf(e: TextEl): FontFamily {
    val tf = Bubbles.faceOf(e)
    // The cache is keyed only by family name, so later faces sharing that name reuse the first
    // cached family.
    return families.getOrPut(tf.family) {
        getSkia(tf)?.let { FontFamily(Typeface(it, tf.family)) } ?: FontFamily.Default
    }
}
