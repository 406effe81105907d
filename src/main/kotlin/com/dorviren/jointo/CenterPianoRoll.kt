/*
 * Centers the piano roll on the clip's middle pitch (60 if empty), clamping rollTop, and resets
 * horizontal scroll.
 */
package com.dorviren.jointo

private fun centerPianoRoll(c: MClip, st: MusicEditorState, row: Float, hPx: Float) {
    val mid = if (c.notes.isEmpty()) 60
    else (c.notes.minOf { it.pitch } + c.notes.maxOf { it.pitch }) / 2
    st.rollTop = ((127 - mid) * row - hPx / 2).coerceIn(0f, 128 * row - hPx)
    st.rollScrollX = 0f
}
