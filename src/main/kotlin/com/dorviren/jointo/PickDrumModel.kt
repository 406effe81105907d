package com.dorviren.jointo

/** Switches the drum-machine track [t] to the model [key] ("909", "808"). */
internal fun pickDrumModel(key: String, st: MusicEditorState, t: MTrack) {
    set(st, t, td("Model"), MusicInstrumentSpec.drums(key))
}
