/*
 * Draws one deck's live state and routes its controls to the shared DJ engine. Each recomposition
 * reads the deck k = st.engine.decks[d] and its track, so the labels and both canvases show the
 * position, pitch, loop and cues the deck holds at that moment. Commands go through st.toast.cmd,
 * which hands its callback cb to the matching engine call. Key lock and quantize are instead
 * flipped on the deck object itself, and their callback is completed at once with true. With no
 * track loaded, both canvases draw only their background and the time line is left out.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlin.math.floor

/**
 * One deck of the DJ screen: the loaded track with BPM and key, the overview (click to seek) and
 * the scrolling waveform with its beat grid, then transport (play, cue, sync, key lock, quantize),
 * hot cues (tap sets or jumps, long press clears), loops, beat jumps and the pitch slider. Every
 * command goes through the engine and reports in the screen's toast.
 */
@Composable
internal fun DjDeckPanel(st: DjScreenState, d: Int, scope: CoroutineScope, modifier: Modifier = Modifier) {
    st.frame // redraw with the screen's frame clock
    val e = st.engine
    val k = e.decks[d]
    val t = k.track
    val col = DjUi.deckColors[d]
    val name = deckName(d)
    Column(
        modifier.clip(RoundedCornerShape(10.dp)).background(DjUi.panel).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(
                Modifier.size(26.dp).clip(RoundedCornerShape(6.dp)).background(col.copy(alpha = 0.25f)),
                contentAlignment = Alignment.Center,
            ) { Text(name, color = col, fontWeight = FontWeight.ExtraBold, fontSize = 14.sp) }
            Column(Modifier.weight(1f)) {
                Text(
                    t?.title ?: dj("Boş deste"), color = DjUi.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // While the deck is loading, this line shows a loading message. Otherwise it shows
                // the artist, a dash when the artist is empty, or the load prompt when there is no
                // track or no artist.
                Text(
                    if (d in st.loading.value) djf("%s yükleniyor: %s", name, "…")
                    else t?.artist?.ifEmpty { "—" } ?: dj("Kütüphaneden bir parça yükle"),
                    color = DjUi.muted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            if (t != null) {
                Column(horizontalAlignment = Alignment.End) {
                    Text("%.1f".format(k.bpm), color = DjUi.ink, fontFamily = DjUi.mono, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text(
                        DjAnalysis.camelot(t.info.key) + "  " + DjAnalysis.keyName(t.info.key),
                        color = DjUi.camelotColor(t.info.key), fontSize = 11.sp,
                    )
                }
            }
            DjButton(dj("Dosya aç…")) {
                // A cancelled dialog returns null, and nothing is loaded.
                val f = FileDialogs.open(dj("Ses dosyası seç"), DjLibrary.EXTS.toList())
                if (f != null) loadTo(st, d, f.absolutePath, scope)
            }
        }
        // Overview of the whole track; a click seeks there.
        Canvas(
            Modifier.fillMaxWidth().height(26.dp).clip(RoundedCornerShape(4.dp)).background(DjUi.bg)
                .pointerInput(t) {
                    // pointerInput is keyed on the track, so after a load this detector restarts
                    // with the new t instead of seeking in the old one.
                    detectTapGestures { o ->
                        val tr = t ?: return@detectTapGestures
                        // The seek target is the tap's x as a fraction of the width, times the
                        // frame count. A tap at 150 px on a 300 px bar of a 1,000,000-frame track
                        // seeks to frame 500,000.
                        val frame = (o.x / size.width).coerceIn(0f, 1f) * tr.frames.toDouble()
                        st.toast.cmd(dj("Konuma gidildi"), scope) { cb -> e.seek(d, frame, cb) }
                    }
                },
        ) {
            val tr = t ?: return@Canvas
            val w = tr.wave
            val n = w.peak.size
            if (n == 0) return@Canvas
            val cols = size.width.toInt().coerceAtLeast(1)
            for (x in 0 until cols) {
                // Each pixel column takes the loudest of its peak bins from a up to b. With 1000
                // bins over 300 columns, column 0 covers bins 0..2 and column 299 covers bins
                // 996..999. When there are fewer bins than columns, b is raised to a + 1 so every
                // column still reads one bin.
                val a = x * n / cols
                val b = ((x + 1) * n / cols).coerceAtLeast(a + 1).coerceAtMost(n)
                var m = 0f
                for (i in a until b) m = maxOf(m, w.peak[i])
                val h = m * size.height
                drawRect(col.copy(alpha = 0.6f), Offset(x.toFloat(), (size.height - h) / 2f), Size(1f, h))
            }
            // The playhead is drawn at the same fraction of the width, 2 px wide and centred on
            // that point.
            val px = (k.pos / tr.frames).toFloat() * size.width
            drawRect(DjUi.ink, Offset(px - 1f, 0f), Size(2f, size.height))
        }
        // Scrolling waveform around the play position: st.zoomSec seconds wide, beat grid, cues, loop.
        Canvas(Modifier.fillMaxWidth().weight(1f).heightIn(min = 24.dp).clip(RoundedCornerShape(4.dp)).background(DjUi.bg)) {
            val tr = t ?: return@Canvas
            val w = tr.wave
            val cols = size.width.toInt().coerceAtLeast(1)
            // The window spans zoomSec seconds' worth of frames with the play position in the
            // middle. So xOf(k.pos) falls at half the width, where the centre line is drawn last.
            val span = st.zoomSec.toDouble() * DJ_SR
            val left = k.pos - span / 2
            val perCol = span / cols
            fun xOf(frame: Double) = ((frame - left) / perCol).toFloat()
            if (k.loopOn) {
                val a = xOf(k.loopStart); val b = xOf(k.loopEnd)
                drawRect(DjUi.ok.copy(alpha = 0.15f), Offset(a, 0f), Size(b - a, size.height))
            }
            for (x in 0 until cols) {
                // Each column's frame is converted to seconds and then to a waveform bin via
                // DjWave.RATE. Columns before the track's start or past its end fall outside the
                // peak array and are left blank.
                val bin = ((left + x * perCol) / DJ_SR * DjWave.RATE).toInt()
                if (bin < 0 || bin >= w.peak.size) continue
                val h = w.peak[bin] * size.height * 0.95f
                // Bass-heavy bins lean to the deck colour, the rest to white.
                drawRect(lerp(DjUi.ink, col, w.low[bin]), Offset(x.toFloat(), (size.height - h) / 2f), Size(1f, h))
            }
            // The beat grid is drawn only when the track's BPM is above 1; b0..b1 are the beats
            // whose lines can fall inside the window.
            if (tr.info.bpm > 1.0) {
                val b0 = floor(tr.beatAt(left)).toInt()
                val b1 = floor(tr.beatAt(left + span)).toInt()
                for (b in b0..b1) {
                    val x = xOf(tr.frameOfBeat(b.toDouble()))
                    // Every fourth beat, counted from barPhase, is a bar line and is drawn
                    // stronger. floorMod keeps beats before the first one in step: with barPhase
                    // 1, beats 1, 5 and -3 are all bars.
                    val bar = Math.floorMod(b - tr.info.barPhase, 4) == 0
                    drawRect(DjUi.muted.copy(alpha = if (bar) 0.7f else 0.3f), Offset(x, 0f), Size(1f, size.height))
                }
            }
            // A NaN slot is an empty hot cue. Each set cue gets a short mark at the top in its
            // slot's colour, the same colour as its button below.
            k.hotCues.forEachIndexed { i, c ->
                if (!c.isNaN()) drawRect(DjUi.deckColors[i % DjUi.deckColors.size], Offset(xOf(c) - 1f, 0f), Size(3f, 10f))
            }
            drawRect(DjUi.warn, Offset(xOf(k.cue) - 1f, size.height - 8f), Size(3f, 8f))
            drawRect(DjUi.rec, Offset(size.width / 2f - 1f, 0f), Size(2f, size.height))
        }
        if (t != null) {
            // Elapsed and remaining time are in seconds, with remaining clamped at 0. At 75 s into
            // a 200 s track with pitch 0.032, the line reads 1:15  −2:05   +3.2%.
            val el = k.pos / DJ_SR
            val left = (t.frames - k.pos).coerceAtLeast(0.0) / DJ_SR
            Text(
                "%d:%02d  −%d:%02d   %+.1f%%".format(
                    el.toInt() / 60, el.toInt() % 60, left.toInt() / 60, left.toInt() % 60, k.pitch * 100,
                ),
                color = DjUi.muted, fontFamily = DjUi.mono, fontSize = 11.sp,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Both the toast text and the engine call use the new state on = !k.playing, read
            // before the engine changes the deck.
            DjButton(if (k.playing) "❚❚" else "▶", Modifier.width(44.dp), on = k.playing, color = col) {
                val on = !k.playing
                st.toast.cmd(djf(if (on) "%s çalıyor" else "%s duraklatıldı", name), scope) { cb -> e.play(d, on, cb) }
            }
            DjButton(dj("CUE")) { st.toast.cmd(djf("%s cue", name), scope) { cb -> e.cue(d, cb) } }
            DjButton(dj("SYNC"), on = k.synced, color = col) {
                val on = !k.synced
                st.toast.cmd(djf(if (on) "%s eşlendi" else "%s sync kapalı", name), scope) { cb -> e.sync(d, on, cb) }
            }
            // Key lock is set on the deck directly rather than through the engine, and the toast
            // text is chosen from the flipped value.
            DjButton(dj("Ton kilidi"), on = k.keylock) {
                k.keylock = !k.keylock
                st.toast.cmd(dj(if (k.keylock) "Ton kilidi açık" else "Ton kilidi kapalı"), scope) { cb -> cb(true) }
            }
            DjButton(dj("Nicemleme"), on = k.quantize) {
                k.quantize = !k.quantize
                st.toast.cmd(djf(if (k.quantize) "%s açık" else "%s kapalı", dj("Nicemleme")), scope) { cb -> cb(true) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            for (slot in 0 until 4) {
                // set only chooses the button colour at composition time.
                val set = !k.hotCues[slot].isNaN()
                Box(
                    Modifier.size(width = 34.dp, height = 26.dp).clip(RoundedCornerShape(6.dp))
                        .background(if (set) DjUi.deckColors[slot].copy(alpha = 0.35f) else DjUi.panel2)
                        .pointerInput(slot) {
                            // The tap handler reads hotCues again because pointerInput, keyed only
                            // on slot, keeps its first lambda across recompositions, so a captured
                            // set could be stale. The toast wording is chosen from this fresh
                            // read.
                            detectTapGestures(
                                onTap = {
                                    val was = !k.hotCues[slot].isNaN()
                                    st.toast.cmd(djf(if (was) "Hot cue %d" else "Hot cue %d kondu", slot + 1), scope) { cb ->
                                        e.hotCue(d, slot, cb)
                                    }
                                },
                                onLongPress = {
                                    st.toast.cmd(djf("Hot cue %d silindi", slot + 1), scope) { cb -> e.clearHotCue(d, slot, cb) }
                                },
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) { Text("${slot + 1}", color = DjUi.ink, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
            }
            Spacer(Modifier.width(6.dp))
            for (beats in listOf(1, 4, 8, 16)) {
                // Tapping the size of the loop that is already on turns looping off; any other
                // size starts a loop of that many beats.
                DjButton("$beats", on = k.loopOn && k.loopBeats == beats.toDouble(), color = DjUi.ok) {
                    if (k.loopOn && k.loopBeats == beats.toDouble()) {
                        st.toast.cmd(dj("Döngü kapandı"), scope) { cb -> e.loopOff(d, cb) }
                    } else {
                        st.toast.cmd(djf("%d vuruşluk döngü", beats), scope) { cb -> e.loop(d, beats.toDouble(), cb) }
                    }
                }
            }
            Spacer(Modifier.width(6.dp))
            DjButton("«4") { st.toast.cmd(dj("4 vuruş geri"), scope) { cb -> e.beatJump(d, -4.0, cb) } }
            DjButton("4»") { st.toast.cmd(dj("4 vuruş ileri"), scope) { cb -> e.beatJump(d, 4.0, cb) } }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The slider runs 0..1 over -range..+range. With range 0.08, a pitch of 0.04 sits at
            // 0.75, and the reset value 0.5 is pitch 0.
            val range = k.pitchRange
            // Moving the slider maps back with (v*2-1)*range and calls setPitch directly, without
            // a toast.
            DjHSlider(
                ((k.pitch / range + 1.0) / 2.0).toFloat(),
                { v -> e.setPitch(d, (v * 2.0 - 1.0) * range) },
                Modifier.weight(1f), color = col, center = true, reset = 0.5f,
            )
            DjButton(djf("Tempo aralığı ±%d%%", (range * 100).toInt())) {
                // Cycles ±8 → ±16 → ±50 %, keeping the pitch inside the new range.
                k.pitchRange = when { range < 0.1 -> 0.16; range < 0.3 -> 0.5; else -> 0.08 }
                // For example, a pitch of 0.3 at ±50% becomes 0.08 when the range wraps to ±8%.
                e.setPitch(d, k.pitch.coerceIn(-k.pitchRange, k.pitchRange))
            }
            DjButton("0") {
                // Resets the tempo through the engine and completes the toast at once.
                e.setPitch(d, 0.0)
                st.toast.cmd(dj("Tempo sıfırlandı"), scope) { cb -> cb(true) }
            }
        }
    }
}
