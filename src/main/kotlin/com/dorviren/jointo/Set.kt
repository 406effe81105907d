package com.dorviren.jointo

import org.json.JSONObject

/**
 * Replaces the instrument of track [t] with [inst] as one undo step named [label]; null turns the
 * track back into an audio channel. An instrument the plan does not allow shows the lock message
 * and leaves the track as it was.
 */
internal fun set(st: MusicEditorState, t: MTrack, label: String, inst: JSONObject?) {
    if (!st.proOk(MusicFeature.SOUND_LIBRARY, MusicPro.instrumentAllowed(inst))) return
    st.change(label) { MusicOps.setInstrument(it, t.id, inst) }
    st.message = label + ": " + MusicInstrumentSpec.label(inst)
}
