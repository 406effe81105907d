/*
 * Builds the cards of the mix panel and adds helpers for note clips: a small note preview drawn
 * inside a clip, a new instrument track with a starting clip, and toolbar edits on notes. MixCards
 * shows track cards when st.fxTarget resolves to a track of the project. Otherwise it shows
 * project cards, including a loudness readout polled from MusicPlayer. The FX sounds card comes
 * last in both branches. Toolbar edits run inside st.change and write a note count into
 * st.message.
 */
package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Prints a whole number when the value is within 1e-6 of its rounded value and two decimals
 * otherwise; for example, 4.0000001 gives "4" and 2.5 goes through fmt as "2.50".
 */
fun fmtB(b: Double) =
    if (abs(b - b.roundToLong()) < 1e-6) b.roundToLong().toString() else fmt("%.2f", b)

/**
 * Mix cards: per-track cards when an FX target track is selected, project-level cards otherwise;
 * the FX sounds card in both.
 */
@Composable
fun MixCards(
    st: MusicEditorState,
    card: @Composable (String, Boolean, @Composable () -> Unit) -> Unit,
) {
    val p = st.project
    // If there is no target, or the id matches no track, t is null and the project-level branch is
    // taken.
    val t = st.fxTarget?.let { p.track(it) }
    val scope = rememberCoroutineScope()
    if (t != null) {
        val col = MusicUi.c(t.color)
        card(td("EQ"), t.eq.active) {
            mixCardsBands(t, t.color.toLong(), st)
        }
        card(td("Gönderme"), t.sendA > 0f || t.sendB > 0f) {
            mixCardsSendKnobs(t, col, st)
        }
        card(td("Sidechain"), t.sidechain.active) {
            SidechainCardContent(t, t.color.toLong(), st, p)
        }
    } else {
        // The pair holds the momentary and short-term values; -120 is below the -70 cutoff in
        // lufsText, so both show a dash until the first poll.
        val lu = remember { mutableStateOf(-120.0 to -120.0) }
        // Poll the loudness meter every 120 ms
        LaunchedEffect(Unit) {
            // The loop has no exit of its own; it stops when the effect leaves composition and its
            // coroutine is cancelled at delay.
            while (true) {
                delay(120)
                lu.value = MusicPlayer.meterLufs.momentary to MusicPlayer.meterLufs.shortTerm
            }
        }
        card(td("Ses yüksekliği"), p.lufsTarget != null) {
            Column {
                Text(lufsText(lu.value.first) + " · " + lufsText(lu.value.second), color = MusicUi.ink, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // A chip counts as selected only when p.lufsTarget equals its value exactly; a
                    // click runs musicLoudnessTarget on the remembered scope and shows its result
                    // as the message.
                    for (v in listOf(-14.0, -16.0, -9.0)) {
                        Chip(fmt("%.0f LUFS", v), p.lufsTarget == v) {
                            scope.launch { st.message = musicLoudnessTarget(st, v) }
                        }
                    }
                }
            }
        }
        card(td("Gönderme kanalları"), true) {
            BusSendKnobs(p, st)
        }
        card(td("Ses motoru"), false) {
            MixCardsContent(st)
        }
    }
    card(td("Ses efektleri"), false) {
        MusicFxSoundChips(st)
    }
}

private fun lufsText(v: Double) = if (v < -70.0) "—" else fmt("%.1f LUFS", v)

/** Kliple ilişkili nota mini-önizlemesi; dikey aralık klibe göre normalleşir
 *  (yüksek/alçak hepsi görünür). */
fun DrawScope.drawNotesMini(
    p: MusicProject, c: MClip, x0: Float, x1: Float, top: Float, hh: Float,
    color: Color, sx: Float, z: Float
) {
    // Returns early on an empty clip, because minOf and maxOf throw on an empty list, and on rows
    // shorter than 6 px.
    if (hh < 6f || c.notes.isEmpty()) return
    val lo = c.notes.minOf { it.pitch } - 1
    val hi = c.notes.maxOf { it.pitch } + 1
    // The pitch range is padded by one on each side and is never smaller than 6; a single pitch of
    // 60 gives lo 59, hi 61 and a span of 6.
    val span = (hi - lo).coerceAtLeast(6)
    val qpb = MusicNotes.qPerBar(p)
    for (o in MusicNotes.occurrences(p, c)) {
        // Positions are divided by qpb, scaled by z and shifted by sx; notes wholly outside x0..x1
        // are skipped.
        val a = (o.on / qpb * z - sx).toFloat()
        val b = (o.off / qpb * z - sx).toFloat()
        if (b < x0 || a > x1) continue
        // Each pitch sits at the middle of its band, with higher pitches drawn higher; with lo 59
        // and span 6, pitch 60 lies 1.5/6 of hh above the bottom.
        val y = top + hh - ((o.pitch - lo + 0.5f) / span) * hh
        // The line is clipped to x0..x1, drawn at least 2 px long, and its stroke is never under 2
        // px.
        drawLine(
            color, Offset(maxOf(a, x0), y), Offset(minOf(maxOf(b, a + 2f), x1), y),
            strokeWidth = maxOf(2f, hh / span * 0.8f)
        )
    }
}

fun newInstrumentWithClip(inst: org.json.JSONObject, st: MusicEditorState, p: MusicProject): Pair<MTrack, MClip> {
    val t = MusicOps.addInstrumentTrack(p, inst)
    // The clip starts at the bar under the playhead, as computed by floorBars, and lasts 1.0 for
    // drums and 2.0 otherwise.
    val bar = MusicOps.floorBars(st.playhead / p.barSec, 1)
    val c = MusicOps.addNotesClip(p, t.id, bar, if (MusicInstrumentSpec.isDrums(inst)) 1.0 else 2.0)
    return t to c
}

fun notesToolbarEdit(
    st: MusicEditorState, c: MClip, label: String, o: org.json.JSONObject, all: Boolean = false,
) {
    val idx = st.selNotes.toList()
    // An empty NoteSel is passed when all is set or nothing is selected; any exception yields a
    // count of 0, and the message is still shown.
    val n = runCatching {
        st.change(label) { MusicOps.editNotes(it, c.id, if (all || idx.isEmpty()) NoteSel() else NoteSel(idx), o) }
    }.getOrDefault(0)
    st.message = label + " · " + tdf("%d nota", n)
}

fun notesToolbarRepeat(p: MusicProject, c: MClip, st: MusicEditorState) {
    // Repeats the selected notes once, spaced by the clip's pattern length from
    // MusicNotes.patternQ.
    notesToolbarEdit(
        st, c, td("Tekrarla"),
        JSONObject().put("repeat", 1).put("repeat_every_q", MusicNotes.patternQ(p, c))
    )
}

fun toggleScaleLock(p: MusicProject) {
    p.scaleLock = !p.scaleLock
}

/**
 * Deletes through MusicOps directly, outside st.change, and returns its count.
 */
fun deleteSelNotes(c: MClip, idx: List<Int>, p: MusicProject): Int =
    MusicOps.deleteNotes(p, c.id, NoteSel(idx))
