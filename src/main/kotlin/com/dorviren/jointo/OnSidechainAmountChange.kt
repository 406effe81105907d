package com.dorviren.jointo

/**
 * A drag step of the sidechain depth knob: [x] (0..1) becomes the depth of the edited project's track at once and the player
 * hears it; the undo step is written when the gesture ends.
 */
fun onSidechainAmountChange(state: MusicEditorState, track: MTrack, x: Float) {
    state.project.track(track.id)?.sidechain?.amount = x.coerceIn(0f, 1f)
    state.live()
}
