package com.dorviren.jointo

import org.json.JSONObject

/** Lowers the sampler root note of track [t] by a semitone from [root] (at least 0). */
internal fun shiftRootDown(root: Int, st: MusicEditorState, t: MTrack) {
    if (root <= 0) return
    st.change(td("Kök nota")) {
        MusicOps.setInstrument(it, t.id, null, JSONObject().put("rootNote", root - 1))
    }
}
