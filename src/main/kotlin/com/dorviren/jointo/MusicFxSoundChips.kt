package com.dorviren.jointo

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The FX tab's sound chips: each adds one [MusicFxSounds] sound (riser, downlifter, impact, reverse
 * cymbal, noise sweeps) at the bar under the playhead, on the "Efektler" track, as one undo step.
 */
@Composable
internal fun MusicFxSoundChips(st: MusicEditorState) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        MusicFxSounds.Kind.entries.forEach { k ->
            Chip(td(k.label), false) {
                val bar = MusicOps.floorBars(st.playhead / st.project.barSec, 1)
                val c = st.change(td(k.label)) { MusicFxSounds.add(it, null, k, bar) }
                st.selClip = c.id
                st.message = td(k.label)
            }
        }
    }
}
