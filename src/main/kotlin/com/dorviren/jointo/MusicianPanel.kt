/*
 * Builds the recording screen over a MusicianState. Composables read its fields, such as state,
 * position, levels, takes, devices and the tuner reading. Chip handlers write settings back and
 * then call st.push. Slow or failing steps go through act, which shows a busy toast, runs the work
 * on the IO dispatcher and replaces the toast with the answer or an error text. A separate effect
 * clears a finished toast after its hold time. Take edits call st.engine.lane and then
 * st.syncTakes, so the shown list follows the lane.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The musician screen over [st]: the record and listen buttons with the position, the input
 * (device, channels, sample rate) with its level meters, metronome and count-in, punch range,
 * latency compensation, tuner, MIDI keyboard and the take lane. While [MusicianState.live] the
 * devices are listed on entry and the engine is polled; a finished take goes to
 * [MusicianState.onTake]. A missing-input warning shows as a strip and a toast.
 */
@Composable
fun MusicianPanel(st: MusicianState, modifier: Modifier = Modifier) {
    // Work launched by act runs in this scope, so it is cancelled when the panel leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Device listing, polling and disposal happen only for a live state; otherwise the panel only
    // renders the fields.
    if (st.live) {
        // Keyed on st: devices are listed once on IO and the result is toasted, then the engine is
        // polled every 50 ms until the panel leaves or st changes.
        LaunchedEffect(st) {
            withContext(Dispatchers.IO) { refreshMusicianDevices(st) }
            st.toast = MToastMsg(st.devicesFoundText(), busy = false)
            while (true) {
                st.poll()
                st.midiCount = st.engine.midi.events().size
                delay(50)
            }
        }
        // Disposes st when the panel leaves composition or a different state replaces it.
        DisposableEffect(st) { onDispose { st.dispose() } }
    }
    // Keyed on the toast itself, so each new toast restarts the timer.
    LaunchedEffect(st.toast) {
        val t = st.toast ?: return@LaunchedEffect
        // A busy toast stays until act replaces it with the answer.
        if (t.busy) return@LaunchedEffect
        delay(t.holdMs)
        // The toast is cleared only if the one shown still carries the same stamp.
        if (st.toast?.stamp == t.stamp) st.toast = null
    }
    // A count-in counts as recording, so the button shows stop and a tap during the count-in
    // stops.
    val recording = st.state == RecordEngine.State.RECORDING || st.state == RecordEngine.State.COUNT_IN
    Box(modifier.background(MusicUi.bg)) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (st.noInput) {
                Text(
                    st.micPermissionText() + " · " + mx("Girişten hiç ses gelmiyor (tam sessizlik). İzni verip girişi yeniden aç."),
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(MusicUi.rec.copy(alpha = 0.12f)).padding(10.dp),
                    color = MusicUi.rec, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            // Transport: record, listen, position.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Tapping stops while recording or counting in and starts otherwise; the inner
                // mark turns from a red circle into a white rounded square.
                Box(
                    Modifier.size(64.dp).clip(CircleShape).background(if (recording) MusicUi.rec else MusicUi.panel)
                        .clickable { if (recording) stopRec(st, scope) else startRec(st, scope) },
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        Modifier.size(if (recording) 22.dp else 26.dp)
                            .clip(if (recording) RoundedCornerShape(4.dp) else CircleShape)
                            .background(if (recording) Color.White else MusicUi.rec),
                    )
                }
                Column {
                    Text(mx("Müzisyen"), color = MusicUi.ink, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    Text(
                        mx(if (recording) "Durdurmak için tıkla" else "Kaydetmek için tıkla"),
                        color = MusicUi.muted, fontSize = 12.sp,
                    )
                }
                // Pushes the state text, position, beat dots and listen chip to the right end of
                // the row.
                Spacer(Modifier.weight(1f))
                Text(stateText(st), color = if (recording) MusicUi.rec else MusicUi.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(positionText(st), color = MusicUi.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                BeatDots(st)
                JChip(mx(if (st.state == RecordEngine.State.MONITOR) "Dinlemeyi durdur" else "Girişi dinle"),
                    st.state == RecordEngine.State.MONITOR) { toggleMonitor(st, scope) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Card(mx("Giriş")) {
                        Text(mx("Ses kartı / mikrofon"), color = MusicUi.muted, fontSize = 11.sp)
                        Flow {
                            // Choosing the system default passes null to setDevice, which then
                            // assumes 2 channels.
                            JChip(mx("Sistem varsayılanı"), st.deviceId == null) { setDevice(st, scope, null) }
                            st.inputs.forEach { d -> JChip(d.name.ifBlank { d.id }, st.deviceId == d.id) { setDevice(st, scope, d) } }
                            JChip(mx("Aygıtları yenile"), false) {
                                // Listing runs through act, so the toast shows the search text and
                                // then the found-devices text.
                                act(st, scope, mx("Aygıtlar aranıyor…")) { refreshMusicianDevices(st); st.devicesFoundText() }
                            }
                        }
                        Text(mx("Kaydedilecek kanallar"), color = MusicUi.muted, fontSize = 11.sp)
                        Flow {
                            // Tapping a selected channel removes it only if another stays
                            // selected, so the last selected channel is never removed by a tap; an
                            // unselected channel is added.
                            for (c in 0 until st.deviceChannels) {
                                JChip("${c + 1}", c in st.selected) {
                                    act(st, scope, mx("Kanallar ayarlanıyor…")) {
                                        if (c in st.selected) { if (st.selected.size > 1) st.selected.remove(c) } else st.selected.add(c)
                                        st.push(); mxf("%d kanal kaydedilecek", st.selected.size)
                                    }
                                }
                            }
                        }
                        Text(mx("Örnekleme hızı"), color = MusicUi.muted, fontSize = 11.sp)
                        Flow {
                            // Uses the rates of the chosen device, or the common list when the
                            // system default or an unlisted id is chosen.
                            val rates = st.inputs.firstOrNull { it.id == st.deviceId }?.sampleRates ?: AudioInputs.COMMON_RATES
                            rates.forEach { r ->
                                JChip("$r", st.sampleRate == r) {
                                    act(st, scope, mx("Örnekleme hızı ayarlanıyor…")) { st.sampleRate = r; st.push(); mxf("Örnekleme hızı %d Hz", r) }
                                }
                            }
                        }
                        Text(mx("Giriş seviyesi"), color = MusicUi.muted, fontSize = 11.sp)
                        Meters(st)
                    }
                    Card(mx("Metronom")) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Steps of 1 BPM; setBpm clamps the result to 30 to 300.
                            JChip("−", false) { setBpm(st, scope, st.bpm - 1) }
                            Text(mxf("Tempo %.0f BPM", st.bpm), color = MusicUi.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            JChip("+", false) { setBpm(st, scope, st.bpm + 1) }
                        }
                        Text(mx("Ölçü"), color = MusicUi.muted, fontSize = 11.sp)
                        Flow {
                            listOf(2 to 4, 3 to 4, 4 to 4, 6 to 8).forEach { (n, u) ->
                                JChip("$n/$u", st.beatsPerBar == n && st.beatUnit == u) {
                                    act(st, scope, mx("Ölçü ayarlanıyor…")) { st.beatsPerBar = n; st.beatUnit = u; st.push(); "$n/$u" }
                                }
                            }
                        }
                        Flow {
                            // These toggles change the field directly, without a busy toast, then
                            // push.
                            JChip(mx(if (st.accent) "İlk vuruş vurgulu" else "Vurgu kapalı"), st.accent) {
                                st.accent = !st.accent; st.push()
                            }
                            JChip(mx(if (st.clickWhileRecording) "Kayıtta metronom açık" else "Kayıtta metronom kapalı"), st.clickWhileRecording) {
                                st.clickWhileRecording = !st.clickWhileRecording; st.push()
                            }
                        }
                        Text(mx("Ön sayım"), color = MusicUi.muted, fontSize = 11.sp)
                        Flow {
                            // Offers a count-in of 0, 1 or 2 bars.
                            listOf(0 to "Ön sayım kapalı", 1 to "1 ölçü", 2 to "2 ölçü").forEach { (n, l) ->
                                JChip(mx(l), st.countIn == n) { st.countIn = n; st.push() }
                            }
                        }
                    }
                    Card(mx("Gecikme telafisi")) {
                        Text(mx("Çıkışı girişe bağla (kablo ya da hoparlörü mikrofona yaklaştır), sonra ölç."), color = MusicUi.muted, fontSize = 11.sp)
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            JChip(mx("Otomatik ölç"), false) {
                                act(st, scope, mx("Gecikme ölçülüyor…")) {
                                    // Settings are pushed before measuring; a null result ends the
                                    // action with the manual-setting hint and leaves autoLatencyMs
                                    // as it was.
                                    st.push()
                                    val e = st.engine.measureLatency() ?: return@act mx("Döngü bulunamadı; elle ayarla")
                                    st.autoLatencyMs = e.ms
                                    mxf("Gecikme %.1f ms", e.ms)
                                }
                            }
                            Text(mxf("Gecikme %.1f ms", st.autoLatencyMs), color = MusicUi.ink, fontSize = 12.sp)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(mx("Elle ayar (ms)"), color = MusicUi.muted, fontSize = 11.sp)
                            // The manual offset moves in 0.5 ms steps with no bound and is shown
                            // with its sign; the total below adds it to the measured value.
                            JChip("−", false) { st.manualLatencyMs -= 0.5; st.push() }
                            Text("%+.1f".format(I18n.locale, st.manualLatencyMs), color = MusicUi.ink, fontSize = 12.sp)
                            JChip("+", false) { st.manualLatencyMs += 0.5; st.push() }
                        }
                        Text(mxf("Toplam gecikme telafisi %.1f ms", st.autoLatencyMs + st.manualLatencyMs), color = MusicUi.ink, fontSize = 12.sp)
                    }
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Card(mx("Akort")) { TunerView(st) }
                    Card(if (st.punchOn) mxf("Punch: %d–%d. ölçü", st.punchInBar, st.punchOutBar) else mx("Punch kapalı")) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            JChip(mx(if (st.punchOn) "Açık" else "Punch kapalı"), st.punchOn) { st.punchOn = !st.punchOn; st.push() }
                            Text(mx("Giriş ölçüsü"), color = MusicUi.muted, fontSize = 11.sp)
                            // Punch-in never goes below bar 1.
                            JChip("−", false) { st.punchInBar = (st.punchInBar - 1).coerceAtLeast(1); st.push() }
                            Text("${st.punchInBar}", color = MusicUi.ink, fontSize = 12.sp)
                            // Raising punch-in pushes punch-out along so it stays after it; for
                            // example, in 4 and out 5 become in 5 and out 6.
                            JChip("+", false) { st.punchInBar += 1; if (st.punchOutBar <= st.punchInBar) st.punchOutBar = st.punchInBar + 1; st.push() }
                            Text(mx("Çıkış ölçüsü"), color = MusicUi.muted, fontSize = 11.sp)
                            // Punch-out stops one bar after punch-in.
                            JChip("−", false) { st.punchOutBar = (st.punchOutBar - 1).coerceAtLeast(st.punchInBar + 1); st.push() }
                            Text("${st.punchOutBar}", color = MusicUi.ink, fontSize = 12.sp)
                            JChip("+", false) { st.punchOutBar += 1; st.push() }
                        }
                    }
                    Card(mx("MIDI klavye")) {
                        Flow {
                            JChip(mx("Yok"), st.midiDeviceId == null) {
                                // Disconnecting runs directly without act, so it shows only the
                                // result toast.
                                st.connectMidi(null); st.toast = MToastMsg(mx("MIDI bağlantısı kesildi"), busy = false)
                            }
                            st.midiDevices.forEach { d ->
                                JChip(d.name, st.midiDeviceId == d.id) {
                                    act(st, scope, mx("MIDI aygıtı bağlanıyor…")) { st.connectMidi(d); mx("MIDI klavye bağlandı") }
                                }
                            }
                        }
                        Text(
                            if (st.midiDeviceId == null) mx("Bağlı değil")
                            else st.midiHeld.sorted().joinToString(" ") { Tuner.NAMES[it % 12] + (it / 12 - 1) }.ifEmpty { "—" },
                            color = MusicUi.ink, fontSize = 12.sp,
                        )
                        // Shown only once polling has counted MIDI events.
                        if (st.midiCount > 0) Text(mxf("Kayıtta %d MIDI olayı", st.midiCount), color = MusicUi.muted, fontSize = 11.sp)
                    }
                    Card(mx("Take'ler")) { Takes(st, scope) }
                }
            }
        }
        // The toast overlays the bottom of the panel, in the record colour for errors.
        st.toast?.let { t ->
            Text(
                t.text,
                Modifier.align(Alignment.BottomCenter).padding(16.dp).clip(RoundedCornerShape(12.dp))
                    .background(if (t.error) MusicUi.rec else MusicUi.ink).padding(horizontal = 14.dp, vertical = 9.dp),
                color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** The engine's state in words. */
private fun stateText(st: MusicianState): String = when (st.state) {
    // As a when expression over the enum it must cover every state, so a new engine state will not
    // compile until it gets a text here.
    RecordEngine.State.IDLE -> mx("Hazır")
    RecordEngine.State.MONITOR -> mx("Giriş dinleniyor")
    RecordEngine.State.COUNT_IN -> mx("Ön sayım")
    RecordEngine.State.RECORDING -> mx("Kayıtta")
}

/** Bar and beat of the position, both counted from 1 (e.g. 504 000 frames at 120 BPM, 48 kHz → 6/2). */
private fun positionText(st: MusicianState): String {
    // Frames per beat, for example 48000 × 60 / 120 = 24000; the beat unit does not enter, so
    // under 6/8 a beat is still this length.
    val fpb = st.sampleRate * 60.0 / st.bpm
    // Truncation counts any point inside a beat as that beat.
    val beats = (st.position / fpb).toLong()
    return mxf("Ölçü %d/%d", beats / st.beatsPerBar + 1, beats % st.beatsPerBar + 1)
}

/** One dot per beat of the bar; the current beat ([MusicianState.beat], −1 for none) is lit. */
@Composable
private fun BeatDots(st: MusicianState) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The lit dot takes the accent colour only on the first beat and only while the accent is
        // on.
        for (b in 0 until st.beatsPerBar) {
            Box(
                Modifier.size(10.dp).clip(CircleShape).background(
                    if (b == st.beat) (if (b == 0 && st.accent) MusicUi.head else MusicUi.sel) else MusicUi.line,
                ),
            )
        }
    }
}

/** Level meters of the recorded channels: peak, held peak, and the clip warning. */
@Composable
private fun Meters(st: MusicianState) {
    // Meter rows are labelled by the selected channel numbers in order, falling back to index + 1
    // when there are more levels than selected channels.
    val chs = st.selected.toList().sorted()
    st.levels.indices.forEach { i ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("${(chs.getOrNull(i) ?: i) + 1}", color = MusicUi.muted, fontSize = 11.sp, modifier = Modifier.width(16.dp))
            Canvas(Modifier.weight(1f).height(10.dp).clip(RoundedCornerShape(3.dp)).background(MusicUi.line)) {
                val p = LevelMeter.meterPos(st.levels[i])
                val h = LevelMeter.meterPos(st.holds.getOrElse(i) { 0f })
                // The bar turns the record colour once its position passes 0.9 of the width.
                drawRect(if (p > 0.9f) MusicUi.rec else MusicUi.live, Offset.Zero, Size(size.width * p, size.height))
                // A 2 px marker centred on the held peak, at 0 when no hold value exists for this
                // row.
                drawRect(MusicUi.ink, Offset(size.width * h - 1f, 0f), Size(2f, size.height))
            }
            // The clip warning is per meter row.
            if (st.clips.getOrElse(i) { false }) Text(mx("Kırpılma!"), color = MusicUi.rec, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** The tuner: note name, cents needle and the A4 reference. */
@Composable
private fun TunerView(st: MusicianState) {
    val r = st.reading
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(r?.label ?: "—", color = if (r?.inTune == true) MusicUi.live else MusicUi.ink, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
        Column(Modifier.weight(1f)) {
            Canvas(Modifier.fillMaxWidth().height(18.dp)) {
                drawRect(MusicUi.line, Offset(0f, size.height / 2f - 1f), Size(size.width, 2f))
                drawRect(MusicUi.muted, Offset(size.width / 2f - 1f, 0f), Size(2f, size.height))
                if (r != null) {
                    // Cents move the needle from the centre, so ±50 cents reach the edges; for
                    // example, +25 cents lands at 0.75 of the width.
                    val x = (0.5f + (r.cents / 100.0).toFloat()).coerceIn(0f, 1f) * size.width
                    drawRect(if (r.inTune) MusicUi.live else MusicUi.head, Offset(x - 2f, 0f), Size(4f, size.height))
                }
            }
            Text(
                if (r == null) mx("Bir nota çal") else "%+.0f ¢ · %.1f Hz".format(I18n.locale, r.cents, r.hz),
                color = MusicUi.muted, fontSize = 11.sp,
            )
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(mx("La (A4) referansı"), color = MusicUi.muted, fontSize = 11.sp)
        // The A4 reference moves in 1 Hz steps between 415 and 466 Hz.
        JChip("−", false) { st.a4 = (st.a4 - 1).coerceAtLeast(415.0); st.push() }
        Text(mxf("A4 = %.0f Hz", st.a4), color = MusicUi.ink, fontSize = 12.sp)
        JChip("+", false) { st.a4 = (st.a4 + 1).coerceAtMost(466.0); st.push() }
    }
}

/** The take lane: one row per take with stars, best pick, choose and delete. */
@Composable
private fun Takes(st: MusicianState, scope: CoroutineScope) {
    // With no takes there is only the hint, so the suggest chip is hidden too.
    if (st.takes.isEmpty()) {
        Text(mx("Henüz take yok. Kaydet ile başla; aynı yere kaydettikçe take'ler burada birikir."), color = MusicUi.muted, fontSize = 12.sp)
        return
    }
    st.takes.forEach { t ->
        val best = st.bestId == t.id
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                .background(if (best) MusicUi.sel.copy(alpha = 0.12f) else MusicUi.laneA).padding(6.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(t.name, color = MusicUi.ink, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            Text("%.1f s".format(I18n.locale, t.durationSec), color = MusicUi.muted, fontSize = 11.sp)
            if (t.clipped) Text(mx("Kırpılma!"), color = MusicUi.rec, fontSize = 11.sp)
            for (s in 1..5) {
                Text(
                    if (s <= t.rating) "★" else "☆", color = if (s <= t.rating) MusicUi.head else MusicUi.muted, fontSize = 13.sp,
                    modifier = Modifier.clickable {
                        // Rating runs directly, without act, then resyncs the list; tapping star s
                        // sets the rating to s.
                        st.engine.lane.rate(t.id, s); st.syncTakes()
                        st.toast = MToastMsg(mxf("%s: %d yıldız", t.name, s), busy = false)
                    },
                )
            }
            if (best) Text(mx("En iyi"), color = MusicUi.sel, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            else JChip(mx("Seç"), false) {
                // Choosing a take marks it best in the lane and resyncs, so its row shows the best
                // label instead of this chip.
                act(st, scope, mx("Seçiliyor…")) { st.engine.lane.chooseBest(t.id); st.syncTakes(); mxf("En iyi take: %s", t.name) }
            }
            JChip(mx("Sil"), false) {
                act(st, scope, mx("Siliniyor…")) { st.engine.lane.remove(t.id); st.syncTakes(); mxf("%s silindi", t.name) }
            }
        }
    }
    JChip(mx("En iyisini öner"), false) {
        act(st, scope, mx("Take'ler karşılaştırılıyor…")) {
            // A null suggestion ends with the no-take text and changes nothing.
            val b = st.engine.lane.suggestBest() ?: return@act mx("Take yok")
            st.engine.lane.chooseBest(b.id); st.syncTakes(); mxf("En iyi take: %s", b.name)
        }
    }
}

/** A titled white card of the panel. */
@Composable
private fun Card(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(MusicUi.panel).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, color = MusicUi.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

/** A row of chips that wraps onto the next line. */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun Flow(content: @Composable () -> Unit) {
    // FlowRow wraps chips with 6 dp spacing both ways.
    androidx.compose.foundation.layout.FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp),
    ) { content() }
}

/** Runs [work] off the UI thread with [busy] in the toast; its answer or "Olmadı: …" follows. */
private fun act(st: MusicianState, scope: CoroutineScope, busy: String, work: suspend () -> String) {
    // Set before launching, so the busy text shows at once.
    st.toast = MToastMsg(busy, busy = true)
    scope.launch {
        // Any exception from the work is caught here, so it becomes an error toast instead of
        // leaving the coroutine.
        val r = runCatching { withContext(Dispatchers.IO) { work() } }
        // The answer replaces whatever toast is showing; an error without a message shows the
        // exception's class name.
        st.toast = r.fold(
            onSuccess = { MToastMsg(it, busy = false) },
            onFailure = { MToastMsg(mxf("Olmadı: %s", it.message ?: it.javaClass.simpleName), busy = false, error = true) },
        )
    }
}

private fun setDevice(st: MusicianState, scope: CoroutineScope, d: AudioInputDevice?) {
    act(st, scope, mx("Giriş değiştiriliyor…")) {
        st.deviceId = d?.id
        // A null device is treated as 2 channels.
        st.deviceChannels = d?.maxChannels ?: 2
        // Channels past the new count are dropped, and channel 0 is chosen if none are left; for
        // example, {2, 3} on a 2-channel device becomes {0}.
        st.selected.removeAll { it >= st.deviceChannels }
        if (st.selected.isEmpty()) st.selected.add(0)
        // A rate the new device lacks falls back to its first one.
        if (d != null && st.sampleRate !in d.sampleRates) d.sampleRates.firstOrNull()?.let { st.sampleRate = it }
        // Pushed once, after the device, channels and rate are all set.
        st.push()
        mx("Giriş seçildi")
    }
}

private fun setBpm(st: MusicianState, scope: CoroutineScope, bpm: Double) {
    // The tempo is clamped to 30 to 300 BPM before pushing, and the toast shows the clamped value.
    act(st, scope, mx("Tempo ayarlanıyor…")) { st.bpm = bpm.coerceIn(30.0, 300.0); st.push(); mxf("Tempo %.0f BPM", st.bpm) }
}

private fun toggleMonitor(st: MusicianState, scope: CoroutineScope) {
    if (st.state == RecordEngine.State.MONITOR) {
        act(st, scope, mx("Durduruluyor…")) { st.engine.stop(); mx("Dinleme durdu") }
    } else {
        act(st, scope, mx("Giriş açılıyor…")) {
            st.push(); st.engine.startMonitor()
            // An engine error after starting is thrown here, so act shows it as a failure.
            st.engine.lastError?.let { error(it) }
            mx("Dinleniyor")
        }
    }
}

private fun startRec(st: MusicianState, scope: CoroutineScope) {
    act(st, scope, mx("Kayıt başlıyor…")) {
        st.push(); st.engine.record()
        // Same as for monitoring: an engine error after record ends in the error toast.
        st.engine.lastError?.let { error(it) }
        mx("Kayıt")
    }
}

/** Ends the take; the take and the MIDI played during it go to [MusicianState.onTake]. */
private fun stopRec(st: MusicianState, scope: CoroutineScope) {
    act(st, scope, mx("Kayıt bitiriliyor…")) {
        // MIDI notes are read before the recording stops.
        val midi = st.engine.midiNotes()
        val take = st.engine.stopRecording()
        // Resynced even when no take results, so the lane shown matches the engine.
        st.syncTakes()
        if (take == null) return@act mx("Kayıt boş")
        // onTake is optional; without it the take only appears in the lane.
        st.onTake?.invoke(take, midi)
        mxf("%s kaydedildi", take.name)
    }
}
