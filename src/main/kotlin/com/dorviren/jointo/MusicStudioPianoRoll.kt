/*
 * Arpeggiates notes in a notes clip, snaps the playhead to a grid column inside a clip, and hosts
 * the piano-roll and step-grid content in sized boxes. The arpeggio helper rewrites the clip's
 * note list in place and re-sorts it. The tap detector serves as a pointer-input handler for the
 * roll and grid surfaces.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// ── edit helpers ──────────────────────────────────────────────────

/** Arpeggiert die ausgewählten (oder alle) Noten; gleichzeitig startende Noten bilden je einen Akkord. */
fun arpeggiateClip(p: MusicProject, clipId: String, sel: Set<Int>, mode: MusicTheory.ArpMode, rate: Double) {
    val (_, c) = MusicOps.notesClip(p, clipId)
    val pick = if (sel.isEmpty()) c.notes.toList() else c.notes.filterIndexed { i, _ -> i in sel }
    // Starts are keyed in 1/64 units, so starts 1.0 and 1.004 both key to 64 and form one chord.
    val groups = pick.groupBy { Math.round(it.start * 64) }
    val out = mutableListOf<MNote>()
    groups.values.forEach { g ->
        val s = g.minOf { it.start }; val len = g.maxOf { it.len }
        val pitches = g.map { it.pitch }
        out += MusicTheory.arpeggiate(pitches, s, len,
            rate.coerceAtLeast(1.0 / 32), mode, 1, 0.85, g.maxOf { it.vel })
    }
    // The picked notes are swapped for the arpeggio notes, then sorted back into order.
    c.notes.removeAll(pick.toSet())
    c.notes.addAll(out)
    MusicNotes.sort(c.notes)
}

// ── zentrale Playhead→Spalte-Quantisierung ──────────────────────
internal fun rollCursorQ(st: MusicEditorState, c: MClip): Double {
    val p = st.project
    // Example: playhead 5.15 s, barSec 2, startBar 1 and four per bar give q = 6.3; with grid 0.5
    // the result is 6.0.
    val q = (st.playhead / p.barSec - c.startBar) * MusicNotes.qPerBar(p)
    // A playhead before the clip or past its pattern parks the cursor at 0.
    if (q < 0.0 || q >= MusicNotes.patternQ(p, c)) return 0.0
    return kotlin.math.floor(q / st.grid) * st.grid
}

// ── PIANO ROLL ──────────────────────────────────────────────────
@Composable
fun PianoRoll(st: MusicEditorState, t: MTrack, c: MClip, modifier: Modifier) {
    val rev = st.rev
    val tm = rememberTextMeasurer()
    val band = remember { mutableStateOf<Pair<Offset, Offset>?>(null) }
    BoxWithConstraints(modifier.clipToBounds().background(MusicUi.laneA)) {
        PianoRollContent(c, st, t, tm, band)
    }
}
@Composable
fun StepGrid(st: MusicEditorState, t: MTrack, c: MClip, modifier: Modifier) {
    val rev = st.rev
    val p = st.project
    // Grids coarser than 0.5 fall back to 0.25 steps. A pattern of 16 then gives 64 steps, clamped
    // to 1..128.
    val step = if (st.grid > 0.5) 0.25 else st.grid
    val steps = (MusicNotes.patternQ(p,c) / step).roundToInt().coerceIn(1, 128)
    val tm = rememberTextMeasurer()
    BoxWithConstraints(modifier.background(MusicUi.laneA).padding(8.dp)) {
        StepGridContent(c, steps, step, t, st, p, tm)
    }
}

// ── gemeinsame Gesten ───────────────────────────────────────────
/**
 * Ein Pointer-down→up desselben Zeigers wird als Tap gewertet; gemeldet werden die
 * Down-Position und ob beim Down Shift gedrückt war.
 */
suspend fun PointerInputScope.detectTapGesturesCompat(onTap: (Offset, Boolean) -> Unit) {
    awaitEachGesture {
        val dn = awaitFirstDown()
        val shift = currentEvent.keyboardModifiers.isShiftPressed
        var up = false
        while (true) {
            val ev = awaitPointerEvent()
            // If the down pointer drops out of an event, the gesture ends with no tap.
            val ch = ev.changes.firstOrNull { it.id == dn.id } ?: break
            if (ch.pressed) continue
            up = true
            break
        }
        // The tap reports the down position, not the release position.
        if (up) onTap(dn.position, shift)
    }
}
