package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Moves the playhead to the ruler point [x] (local pixels), clamped to 0..[span]. In key mode the
 * time follows the pointer smoothly; in frame mode it snaps to the start of the frame under it.
 * While a scrub is running ([FrameDragUi.scrubbing]) the ruler must still be attached ([coords]).
 */
fun rulerSeekTo(
    geoS: State<TlGeo>, project: Project, span: Float, dens: Float, state: EditorState,
    drag: FrameDragUi, coords: MutableState<LayoutCoordinates?>, x: Float,
) {
    if (drag.scrubbing && coords.value?.isAttached == false) return
    val t = tAt(geoS, x).coerceIn(0f, span)
    if (project.keyMode) {
        state.time = t
        state.frameIndex = project.frameAt(t + 1e-4f)
        state.bump()
    } else seekTo(state, project, t)
}
