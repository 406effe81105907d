package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * The musician screen's state for the editor [st]: it records through the studio's shared
 * [MusicRec.engine], and each finished take (with the MIDI played during it) is placed in the
 * project at the playhead on the selected track, as one undo step.
 */
@Composable
internal fun rememberMusicianState(st: MusicEditorState): MusicianState = remember(st) {
    MusicianState(MusicRec.engine).apply {
        onTake = { take, midi ->
            runCatching {
                st.change(mx("Kayıt")) { p -> MusicRec.place(p, take, midi, st.selTrack, st.playhead.toDouble()) }
            }.onFailure { st.message = it.message }
        }
    }
}
