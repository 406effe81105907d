/*
 * Scrolls the editor during playback so the playhead stays visible, jumping when it nears the
 * right edge or passes the left.
 */
package com.dorviren.jointo

import kotlin.ranges.coerceAtLeast

/** Keep the playhead in view while playing. */
suspend fun scrollToPlayhead(state: MusicEditorState, widthPx: Float) {
    if (!MusicPlayer.playing) return
    // Converts seconds to bars, then pixels via zoom, e.g. 4s at barSec 2 and zoom 100 gives 200
    // minus scrollX.
    val x = state.playhead / state.project.barSec.toFloat() * state.zoom - state.scrollX
    if (x > widthPx - 60f || x < 0f) {
        // Puts the playhead 80 pixels from the left edge, clamped so scrolling never goes
        // negative.
        state.scrollX = (state.playhead / state.project.barSec.toFloat() * state.zoom - 80f).coerceAtLeast(0f)
    }
}
