package com.dorviren.jointo

/**
 * Asks for an audio file, copies it into the music store and makes track [t] a sampler that
 * plays it, rooted at middle C. Cancelling the dialog changes nothing.
 */
internal fun pickSampler(st: MusicEditorState, t: MTrack) {
    val f = FileDialogs.open(td("Örnekleyici"), FileDialogs.AUDIO) ?: return
    val name = MusicStore.importAudio(f) ?: run { st.message = td("Ses dosyası okunamadı"); return }
    set(st, t, td("Örnekleyici"), MusicInstrumentSpec.sampler(name, 60))
}
