package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset

/**
 * The clip under [pos] in the music timeline and what a press there does: the left or right
 * 6 px edge trims ([Drag.LEFT], [Drag.RIGHT]), the body moves ([Drag.MOVE]). Rows start below
 * the [ruler] and are [lane] px high; x maps to bars as (x + scrollX) / zoom, as in the gesture.
 * Returns null over the ruler, an empty row or empty space.
 */
internal fun hitTest(st: MusicEditorState, pos: Offset, ruler: Float, lane: Float): Pair<Pair<MTrack, MClip>, Drag>? {
    if (pos.y < ruler || lane <= 0f) return null
    val p = st.project
    val track = p.tracks.getOrNull(((pos.y - ruler + st.scrollY) / lane).toInt()) ?: return null
    // Later clips are drawn over earlier ones, so they are tested first.
    for (c in track.clips.asReversed()) {
        val x0 = (c.startSecAt(p) / p.barSec * st.zoom - st.scrollX).toFloat()
        val x1 = (c.endSecAt(p) / p.barSec * st.zoom - st.scrollX).toFloat()
        if (pos.x < x0 || pos.x > x1) continue
        // On a narrow clip each edge takes at most a third, so the body stays grabbable.
        val edge = minOf(6f, (x1 - x0) / 3f)
        val mode = when {
            pos.x <= x0 + edge -> Drag.LEFT
            pos.x >= x1 - edge -> Drag.RIGHT
            else -> Drag.MOVE
        }
        return (track to c) to mode
    }
    return null
}
