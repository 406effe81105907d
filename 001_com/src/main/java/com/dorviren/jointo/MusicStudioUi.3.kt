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
            // Each item calls pushUndo before changing anything, so a single undo removes the
            // whole new block. The block starts at beat 0 and gets preset notes: drum clips use
            // one preset and every other kind uses another. The chosen chord only supplies the
            // block's name.
            CHORDS.forEach { ck ->
                DropdownMenuItem(
                    text = { Text(ck.label) },
                    onClick = {
                        open = false
                        pushUndo(p)
                        val blk = MNote(kind = c.kind, instrument = c.instrument, startBeat = 0.0, name = ck.label)
                        (if (c.kind == "drums") { NOTE_PRESETS[0].build(5) } else { NOTE_PRESETS[1].build(4) }).forEach { n ->
                            blk.notes.add(n)
                        }
                        c.notes.add(blk)
                        st.refresh()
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
            // The first string of each pair is the mode passed to applyArpeggiator. The second is
            // only the label shown, so only labels can be reworded freely.
            listOf(
                "yukarı" to "Yukarı",
                "aşağı" to "Aşağı",
                "yukarı-aşağı" to "Yukarı-Aşağı",
                "rastgele" to "Rastgele"
            ).forEach { (mode, label) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = {
                        open = false
                        applyArpeggiator(st, c, mode)
                    }
                )
            }
        }
    }
}
