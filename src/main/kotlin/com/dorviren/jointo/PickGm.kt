package com.dorviren.jointo

/**
 * Sets the GM [program] of track [t]; [drums] picks the GM drum set (bank 128) instead of the
 * melodic bank. The sound bank file the track already names is kept.
 */
internal fun pickGm(st: MusicEditorState, t: MTrack, program: Int, drums: Boolean) {
    val bankFile = t.instrument?.optString("bankFile")?.ifBlank { null } ?: "builtin"
    set(st, t, td("GM çalgı"), MusicInstrumentSpec.sf2(program, if (drums) 128 else 0, bankFile))
}
