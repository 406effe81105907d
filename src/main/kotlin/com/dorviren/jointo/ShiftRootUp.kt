package com.dorviren.jointo

import org.json.JSONObject

/** Raises the sampler root note of track [t] by a semitone from [root] (at most 127). */
internal fun shiftRootUp(root: Int, st: MusicEditorState, t: MTrack) {
    if (root >= 127) return
    st.change(td("Kök nota")) {
        MusicOps.setInstrument(it, t.id, null, JSONObject().put("rootNote", root + 1))
    }
}
