package com.dorviren.jointo

/**
 * A drag step of the sidechain release knob: the knob's 0..1 maps onto 0.02..1 s (0.5 gives
 * 0.51 s); the player hears it at once and the undo step is written when the gesture ends.
 */
fun onSidechainReleaseChange(state: MusicEditorState, track: MTrack, x: Float) {
    state.project.track(track.id)?.sidechain?.release = 0.02f + x.coerceIn(0f, 1f) * 0.98f
    state.live()
}
