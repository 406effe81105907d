/*
 * Renders the sidechain controls of one track: a chip that opens a menu for picking the key
 * source, and knobs for depth and release. Each knob drag is bracketed by beginGesture and
 * endGesture, and the change is recorded under the "Sidechain" label.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun SidechainCardContent(
    track: MTrack,
    col: Long,
    state: MusicEditorState,
    project: MusicProject
) {
    // Drives whether the source menu is open. The chip sets it, dismissal clears it, and
    // SidechainSourceItems receives the same state.
    val open = remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(td("Anahtar kanal"), color = MusicUi.muted, fontSize = 10.sp)
        Box { val src = track.sidechain.source?.let { project.track(it)?.name } ?: td("Yok")
            Chip(src, track.sidechain.source != null) { open.value = true }
            DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
                SidechainSourceItems(state, track, project, open, this)
            } };
        MKnob(track.sidechain.amount, td("Derinlik"), pct(track.sidechain.amount), Color(col), 38.dp, onStart = { state.beginGesture() }, onEnd = { state.endGesture(td("Sidechain")) }, onChange = { x: Float -> onSidechainAmountChange(state, track, x) });
        // Map the release time (0.02..1 s) onto the knob's 0..1 range
        val rn = (track.sidechain.release - 0.02f) / 0.98f
        // Example: a release of 0.5 s gives a knob value of (0.5 − 0.02) / 0.98 ≈ 0.49 and a label
        // of "500 ms".
        MKnob(rn, td("B\u0131rakma"), fmt("%.0f ms", track.sidechain.release * 1000.0), Color(col), 38.dp, onStart = { state.beginGesture() }, onEnd = { state.endGesture(td("Sidechain")) }, onChange = { x: Float -> onSidechainReleaseChange(state, track, x) })
    }
}
