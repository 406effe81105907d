/*
 * Draws the mixer from the engine's live state and writes every control change straight back into
 * the deck or engine fields, reporting each action through st.toast. One strip is drawn per
 * visible deck. Below the strips come the crossfader row, the curve and limiter row and the master
 * row. The last row shows either the running transition with its cancel button or the beat-count
 * choice with the start button. autoMix picks the source and target among the visible decks and
 * passes the toast's callback to the engine as the completion. Knob maps each strip control onto a
 * horizontal slider that resets to 0.5.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * The DJ mixer: per visible deck gain, three-band EQ, filter, channel fader with its meter and the
 * crossfader side; below, the crossfader with its curve, the master level with the limiter, and
 * the automatic transition (Pro) between the playing deck and a loaded one.
 */
@Composable
internal fun DjMixer(st: DjScreenState, scope: CoroutineScope, modifier: Modifier = Modifier) {
    // Reading st.frame ties this composable to the counter DjScreen bumps every frame, so the
    // peaks, levels and progress read below refresh continuously.
    st.frame // redraw with the screen's frame clock
    val e = st.engine
    Column(
        modifier.clip(RoundedCornerShape(10.dp)).background(DjUi.panel).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(dj("MİKSER"), color = DjUi.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only the first st.visible decks get a strip; d also indexes DjUi.deckColors, so that
            // list needs at least st.visible entries.
            for (d in 0 until st.visible) {
                val k = e.decks[d]
                val col = DjUi.deckColors[d]
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(deckName(d), color = col, fontWeight = FontWeight.ExtraBold, fontSize = 12.sp)
                    // Gain: −12..+12 dB around the middle.
                    Knob(dj("Kazanç"), (k.gainDb + 12f) / 24f, col) { k.gainDb = it * 24f - 12f }
                    // EQ bands are stored as 0..1 unchanged, so the knob's 0.5 reset is the band's
                    // middle.
                    Knob(dj("Tiz"), k.eqHigh, col) { k.eqHigh = it }
                    Knob(dj("Orta"), k.eqMid, col) { k.eqMid = it }
                    Knob(dj("Bas"), k.eqLow, col) { k.eqLow = it }
                    // The filter is stored as −1..1 and shown as (f+1)/2, so −1 maps to 0, 0 to
                    // 0.5 (the reset point) and 1 to 1; the setter inverts it.
                    Knob(dj("Süzgeç"), (k.filter + 1f) / 2f, col) { k.filter = it * 2f - 1f }
                    // The fader takes the strip's remaining height, and k.peak becomes the meter
                    // level, which DjVSlider clamps to 0..1.
                    DjVSlider(k.fader, { k.fader = it }, Modifier.width(36.dp).weight(1f), col, k.peak)
                    DjButton(k.side.name, on = k.side != DjSide.THRU, color = col) {
                        // Steps through DjSide entries in declaration order and wraps to the first
                        // after the last.
                        k.side = DjSide.entries[(k.side.ordinal + 1) % DjSide.entries.size]
                        // The change is already made above, so the action given to st.toast.cmd
                        // just calls its callback with true.
                        st.toast.cmd(djf("%s crossfader: %s", deckName(d), if (k.side == DjSide.THRU) dj("dışında") else k.side.name), scope) { cb -> cb(true) }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                        DjFx.entries.forEach { fx ->
                            val on = k.fxOn[fx.ordinal]
                            // Each effect label is cut to its first four characters.
                            DjButton(dj(fx.label).take(4), on = on, color = col) {
                                // fxOn is indexed by DjFx ordinal, so it needs an entry for every
                                // DjFx.
                                k.fxOn[fx.ordinal] = !on
                                st.toast.cmd(djf(if (!on) "%s açık" else "%s kapalı", dj(fx.label)), scope) { cb -> cb(true) }
                            }
                        }
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("A", color = DjUi.deckColors[0], fontSize = 11.sp, fontWeight = FontWeight.Bold)
            // The crossfader runs 0..1 from the A side to the B side, and a double tap returns it
            // to 0.5.
            DjHSlider(e.crossfader, { e.crossfader = it }, Modifier.weight(1f), center = true, reset = 0.5f)
            Text("B", color = DjUi.deckColors[1], fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            DjButton(dj(e.curve.label)) {
                // Cycles the curve the same way the side button cycles DjSide.
                e.curve = DjCurve.entries[(e.curve.ordinal + 1) % DjCurve.entries.size]
                st.toast.cmd(djf("Crossfader eğrisi: %s", dj(e.curve.label)), scope) { cb -> cb(true) }
            }
            DjButton(
                if (e.limiterOn && e.limiterDb > 0.05f) djf("Sınırlayıcı −%.1f dB", e.limiterDb) else dj("Sınırlayıcı"),
                on = e.limiterOn, color = DjUi.ok,
            ) {
                e.limiterOn = !e.limiterOn
                st.toast.cmd(dj(if (e.limiterOn) "Sınırlayıcı açık" else "Sınırlayıcı kapalı"), scope) { cb -> cb(true) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(dj("Ana"), color = DjUi.muted, fontSize = 11.sp)
            DjHSlider(e.master, { e.master = it }, Modifier.weight(1f), color = DjUi.ok)
            Text("%.0f LUFS".format(e.momentaryLufs), color = DjUi.muted, fontFamily = DjUi.mono, fontSize = 10.sp)
        }
        val tr = e.transition
        // A transition that is null or done shows the setup row instead of the progress row.
        if (tr != null && !tr.done) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    djf("Geçiş %s → %s  %d%%", deckName(tr.from), deckName(tr.to), (tr.progress * 100).toInt()),
                    color = DjUi.ink, fontSize = 11.sp, modifier = Modifier.weight(1f),
                )
                DjButton(dj("İptal")) {
                    e.cancelAutoMix()
                    st.toast.cmd(dj("Geçiş iptal edildi"), scope) { cb -> cb(true) }
                }
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                for (b in listOf(8, 16, 32)) DjButton("$b", on = st.autoBeats == b) { st.autoBeats = b }
                // The button stays enabled; the Pro check runs in autoMix, so a locked user gets
                // the locked toast.
                DjButton(dj("Otomatik geçiş"), Modifier.weight(1f), enabled = true) { autoMix(st, scope) }
            }
        }
    }
}

/** Starts the automatic transition from the playing deck to the next loaded one, or says why not. */
private fun autoMix(st: DjScreenState, scope: CoroutineScope) {
    if (!DjGate.allowed(DjFeature.AUTO_MIX)) { st.toast.locked(DjFeature.AUTO_MIX, scope); return }
    val decks = st.engine.decks.take(st.visible)
    // The source is the lowest-index visible deck that is playing with a track loaded.
    val from = decks.firstOrNull { it.playing && it.track != null }?.index
    // The target is the first other visible deck with a track that is not playing; with deck 1
    // playing and decks 0 and 2 loaded, the transition goes 1 → 0.
    val to = from?.let { f -> decks.firstOrNull { it.index != f && it.track != null && !it.playing }?.index }
    if (from == null || to == null) {
        // This message is reported with false.
        st.toast.cmd(dj("Geçiş için bir deste çalmalı, diğerinde parça yüklü olmalı"), scope) { cb -> cb(false) }
        return
    }
    // The engine gets the toast's callback as done, so the engine decides when the toast finishes.
    st.toast.cmd(djf("Otomatik geçiş: %s → %s (%d vuruş)", deckName(from), deckName(to), st.autoBeats), scope) { cb ->
        st.engine.autoMix(from, to, st.autoBeats, done = cb)
    }
}

/** A labelled horizontal control of a mixer strip for a 0..1 value; a double tap centres it. */
@Composable
private fun Knob(label: String, value: Float, color: androidx.compose.ui.graphics.Color, onChange: (Float) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Text(label, color = DjUi.muted, fontSize = 9.sp, maxLines = 1)
        // Every knob resets to 0.5, which is 0 dB for gain (0.5·24−12) and 0 for the filter.
        DjHSlider(value, onChange, Modifier.height(18.dp), color = color, center = true, reset = 0.5f)
    }
}
