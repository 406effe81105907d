package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun Sep() {
    Box(
        modifier = Modifier
            .width(1.dp)
            .height(22.dp)
            .background(MusicUi.line)
    )
}

@Composable
fun ChordMenu(st: MusicEditorState, c: MClip) {
    // Whether the menu is open is remembered across recompositions. Every item closes it before
    // acting.
    var open by remember { mutableStateOf(false) }
    val p = st.project
    Box {
        Chip(td("Akor ekle") + " ▾", selected = false, onClick = { open = true })
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // One item per diatonic chord of the project's key. A pick writes the block chord as
            // one undo step at the playhead's grid column (column 0 when the playhead is off the
            // pattern), held for a bar but not past the pattern's end.
            MusicTheory.diatonic(p.key, p.scale).forEach { ch ->
                DropdownMenuItem(
                    text = { Text(ch.getRoman() + " · " + ch.getName()) },
                    onClick = {
                        open = false
                        val at = rollCursorQ(st, c)
                        val len = minOf(MusicNotes.qPerBar(p), MusicNotes.patternQ(p, c) - at).coerceAtLeast(st.grid)
                        val n = st.change(td("Akor ekle")) { MusicOps.addChord(it, c.id, ch.getRoman(), at, len).size }
                        st.message = td("Akor ekle") + " · " + ch.getName() + " · " + tdf("%d nota", n)
                    }
                )
            }
        }
    }
}

@Composable
fun ArpMenu(st: MusicEditorState, c: MClip) {
    var open by remember { mutableStateOf(false) }
    Box {
        Chip(td("Arpejiyatör") + " ▾", selected = false, onClick = { open = true })
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Every arpeggio mode of the theory engine; the grid is the note rate. Selected notes
            // (or all) are replaced in one undo step, so the old selection indices are dropped.
            MusicTheory.ArpMode.entries.forEach { m ->
                DropdownMenuItem(
                    text = { Text(td(m.label)) },
                    onClick = {
                        open = false
                        st.change(td("Arpejiyatör")) { arpMenuApply(c, st, m, it) }
                        st.selNotes = emptySet()
                        st.message = td("Arpejiyatör") + " · " + td(m.label)
                    }
                )
            }
        }
    }
}
