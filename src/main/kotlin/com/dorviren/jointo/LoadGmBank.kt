package com.dorviren.jointo

import com.dorviren.jointo.instruments.Sf2Library
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** GM ses bankasını indirir ve enstrümanları sıfırlar. */
internal suspend fun loadGmBank(state: MusicEditorState): String {
    // If the download throws, instruments are not reset and rev is not bumped.
    withContext(Dispatchers.IO) { Sf2Library.download() } // engelleyici indirme → IO
    MusicPlayer.resetInstruments()
    state.rev++
    return td("GM ses bankası hazır")
}
