package com.dorviren.jointo

/** Switches the synth track [t] to the built-in preset [key]; knob changes go with the old preset. */
internal fun pickPreset(key: String, st: MusicEditorState, t: MTrack) {
    set(st, t, td("Hazır ayar"), MusicInstrumentSpec.synth(key))
}
