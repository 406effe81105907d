/*
 * Turns taps on a drum step grid into edits: label-column taps audition the row's pitch, and cell
 * taps call stepGridToggle to add, remove or re-accent a hit.
 */
package com.dorviren.jointo

import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

internal suspend fun PointerInputScope.stepGridTap(
    rows: List<Pair<Int, String>>,
    labelW: Float,
    steps: Int,
    t: MTrack,
    step: Double,
    st: MusicEditorState,
    c: MClip,
) {
    detectTapGesturesCompat { off, long ->
        val rowH = size.height / rows.size.toFloat()
        val cw = (size.width - labelW) / steps
        // E.g. height 400 over 8 rows gives rowH 50, so y 120 is row 2.
        val r = (off.y / rowH).toInt()
        if (r !in rows.indices) return@detectTapGesturesCompat
        if (off.x < labelW) {
            MusicPlayer.audition(t.id, rows[r].first, 0.9f, 200); return@detectTapGesturesCompat
        }
        // Clamped so a tap at the far right edge still maps to the last step.
        val s = ((off.x - labelW) / cw).toInt().coerceIn(0, steps - 1)
        stepGridToggle(st, t, c, rows[r].first, s * step, step, long)
    }
}

/** One step-grid cell: a short tap adds or removes the hit of [pitch] at [q], a long tap switches its velocity. */
internal fun stepGridToggle(st: MusicEditorState, t: MTrack, c: MClip, pitch: Int, q: Double, step: Double, long: Boolean) {
    st.change(td("Davul deseni")) { pp ->
        val cc = pp.clip(c.id)!!.second
        // Matches within half a step, so slightly off-grid hits still toggle.
        val ex = cc.notes.firstOrNull { it.pitch == pitch && abs(it.start - q) < step / 2 }
        when {
            ex != null && !long -> cc.notes.remove(ex)
            // Long tap: velocity above 0.9 becomes 0.55, else 1.
            ex != null -> ex.vel = if (ex.vel > 0.9f) 0.55f else 1f
            else -> {
                cc.notes.add(MNote(pitch, q, step * 0.9, 0.85f))
                MusicNotes.sort(cc.notes)
                MusicPlayer.audition(t.id, pitch, 0.85f, 120)
            }
        }
    }
}
