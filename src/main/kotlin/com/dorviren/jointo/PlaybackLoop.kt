package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos

/**
 * Runs the editor's clock while [EditorState.playing]: each display frame moves [EditorState.time]
 * on by the elapsed time and shows the frame under it. Playback stays within the loop range
 * ([playBounds]) and at its end follows [EditorState.loopMode]: LOOP starts over, ONCE stops on
 * the last frame, PINGPONG turns back.
 */
@Composable
fun PlaybackLoop(state: EditorState) {
    LaunchedEffect(state, state.playing) {
        if (!state.playing) return@LaunchedEffect
        var dir = 1
        var last = withFrameNanos { it }
        while (state.playing) {
            val now = withFrameNanos { it }
            val dt = (now - last) / 1e9f
            last = now
            val p = state.project
            val (loF, hiF) = state.playBounds()
            val lo = p.timeOf(loF)
            // The range ends where its last frame ends, so that frame is held for its full time.
            val hi = if (p.keyMode && !state.loopActive) p.timelineSeconds else p.timeOf(hiF + 1)
            var t = state.time.coerceIn(lo, hi) + dt * dir
            when {
                t >= hi -> when (state.loopMode) {
                    LoopMode.LOOP -> t = lo + (t - hi).coerceAtMost(hi - lo)
                    LoopMode.ONCE -> { t = p.timeOf(hiF); state.playing = false }
                    LoopMode.PINGPONG -> { dir = -1; t = (hi - (t - hi)).coerceAtLeast(lo) }
                }
                t < lo -> { dir = 1; t = (lo + (lo - t)).coerceAtMost(hi) }
            }
            state.time = t
            state.frameIndex = p.frameAt(t + 1e-4f).coerceIn(loF, hiF)
            state.bump()
        }
    }
}
