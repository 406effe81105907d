package com.dorviren.jointo

import kotlin.math.floor

/**
 * Moves the playhead [n] bars (negative = back) from the start of the bar it is in, never before
 * the song's start, and seeks the player there.
 */
fun seekBars(st: MusicEditorState, n: Int) {
    val barSec = st.project.barSec
    // The small slack keeps a playhead sitting exactly on a bar line in that bar.
    val bar = floor(st.playhead / barSec + 1e-6) + n
    val sec = (bar * barSec).coerceAtLeast(0.0)
    st.playhead = sec.toFloat()
    MusicPlayer.seek(sec)
}
