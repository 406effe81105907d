package com.dorviren.jointo

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import kotlin.math.roundToInt

// ── sub-tracks: ease segments under each key's span, key diamonds, pose dots ──

fun DrawScope.drawKeys(
    tracks: List<Track>, color: Color, aggregate: Boolean, state: EditorState, xAt: (Float) -> Float
) {
    val dens = density; val cy = size.height / 2
    // sub-track line the whole row sits on
    drawLine(Color(0xFFE5E0F2), Offset(xAt(0f), cy), Offset(size.width, cy), 1f)
    val sk = state.selectedKey
    if (aggregate) {
        // Times are rounded to thousandths before dedupe, so near-equal times on different tracks
        // share one diamond; 0.33333 and 0.33334 both become 0.333.
        val times = tracks.flatMap { tr -> tr.keys.map { (it.t * 1000).roundToInt() / 1000f } }
            .distinct().sorted()
        // Aggregate band: a faint band between the first and last shared key times.
        if (times.size > 1) drawRoundRect(color.copy(alpha = .16f),
            Offset(xAt(times.first()), cy - 6f * dens), Size(xAt(times.last()) - xAt(times.first()), 12f * dens), CornerRadius(6f * dens))
        // Aggregate diamonds are never drawn as selected.
        for (t in times) diamond(Offset(xAt(t), cy), 6f * dens, color, false)
    } else {
        for (tr in tracks) {
            val keys = tr.keys
            // ease segments: colored band between consecutive keys (fainter for step)
            for (i in 0 until keys.size - 1) {
                // The segment takes the ease of the key that starts it.
                val seg = color.copy(alpha = if (keys[i].ease == Ease.STEP) .1f else .25f)
                drawRoundRect(seg, Offset(xAt(keys[i].t), cy - 4f * dens),
                    Size(xAt(keys[i + 1].t) - xAt(keys[i].t), 8f * dens), CornerRadius(4f * dens))
            }
            for (k in keys) {  // diamond per keyframe, larger when selected
                // Matching is by identity, so a key equal in value but on another track stays
                // unhighlighted.
                val sel = (sk != null && sk.first === tr && sk.second === k) || state.keySel.any { it.second === k }
                diamond(Offset(xAt(k.t), cy), (if (sel) 7.5f else 6f) * dens, color, sel)
            }
        }
    }
}

/** Band for group [g] across [0..span], outlined when [selected], with a dot at every frame
 *  where the group's pose changes. */
internal fun DrawScope.drawPoseChanges(state: EditorState, g: Int, selected: Boolean, span: Float, xAt: (Float) -> Float) {
    val p = state.project; val dens = density; val h = size.height
    val r = Rect(xAt(0f), h / 2 - 6f * dens, xAt(span), h / 2 + 6f * dens)
    // Group band; brighter when selected.
    val band = JointoPurple.copy(alpha = if (selected) .22f else .12f)
    drawRoundRect(band, r.topLeft, r.size, CornerRadius(6f * dens))
    // The copy replaces the alpha, so the outline is at 0.6 whatever the fill alpha.
    if (selected) drawRoundRect(band.copy(alpha = .6f), r.topLeft, r.size, CornerRadius(6f * dens),
        style = Stroke(1.5f * dens))
    // a dot at every frame where the group's pose changes
    val bones = bonesOf(p, g)
    var prev: Frame? = null
    p.frames.forEachIndexed { i, f ->
        val pr = prev
        // The first frame always gets a dot. Offset is compared only for the first bone of the
        // group, and a missing angle counts as 0.
        val moved = pr == null
            || bones.firstOrNull()?.let { !pr.pose.offsetOf(it).contentEquals(f.pose.offsetOf(it)) } == true
            || bones.any { (pr.pose.angles[it] ?: 0f) != (f.pose.angles[it] ?: 0f) }
        if (moved) drawCircle(JointoPurple, 3.5f * dens, Offset(xAt(p.timeOf(i)), h / 2))
        prev = f
    }
}
