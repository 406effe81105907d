/*
 * Draws the DJ top bar and reacts to its buttons: closing, choosing two or four decks (persisted
 * in prefs), starting or stopping a set recording, and switching the audio buffer size. Pro
 * features are checked through DjGate, and a denied feature shows the locked toast instead. Slow
 * actions run through st.toast.work, and quick ones through st.toast.cmd. The right side reads
 * DjAudio's device state, CPU load, underruns and latency on every frame.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The DJ screen's top bar: back to music, two or four decks (four is Pro), set recording (Pro)
 * into the output folder, the audio buffer size, and the audio load with its dropouts.
 */
@Composable
internal fun DjTopBar(st: DjScreenState, onClose: () -> Unit, scope: CoroutineScope) {
    // The frame read keeps the recording clock and the audio readouts current.
    st.frame // redraw with the screen's frame clock
    val e = st.engine
    Row(
        Modifier.fillMaxWidth().height(48.dp).background(DjUi.panel).padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        DjButton("← " + dj("Müzik"), onClick = onClose)
        Text(dj("DJ kipi"), color = DjUi.ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.padding(start = 8.dp))
        // The highlight reads st.four, while the click writes st.fourDecks and the "dj.four" pref.
        DjButton(dj("İki deste"), on = !st.four) { st.fourDecks = false; Prefs.of("jointo").put("dj.four", false) }
        DjButton(
            dj("Dört deste") + if (DjGate.allowed(DjFeature.FOUR_DECKS)) "" else " · " + dj("Pro ile aç"),
            on = st.four,
        ) {
            if (!DjGate.allowed(DjFeature.FOUR_DECKS)) st.toast.locked(DjFeature.FOUR_DECKS, scope)
            else { st.fourDecks = true; Prefs.of("jointo").put("dj.four", true) }
        }
        val rec = e.recorder
        if (rec != null) {
            // Whole seconds are shown as m:ss, so 125.7 s reads 2:05.
            DjButton(dj("Kaydı durdur") + "  %d:%02d".format(rec.seconds.toInt() / 60, rec.seconds.toInt() % 60), on = true, color = DjUi.rec) {
                // On success the toast text is replaced; on failure doneText returns null.
                st.toast.work(dj("Set kaydı kaydediliyor…"), scope, doneText = { ok -> if (ok) dj("Set kaydı kaydedildi") else null }) {
                    DjTopBarStopRecording(e).invoke()
                }
            }
        } else {
            DjButton(dj("Set kaydı")) {
                if (!DjGate.allowed(DjFeature.SET_RECORDING)) st.toast.locked(DjFeature.SET_RECORDING, scope)
                else {
                    // The file name carries the current minute, and AppDirs.unique is given the
                    // output folder and that name.
                    val f = AppDirs.unique(AppDirs.output, "DJ set ${SimpleDateFormat("yyyy-MM-dd HH.mm").format(Date())}.wav")
                    // startRecording receives the toast callback and reports its own outcome.
                    st.toast.cmd(djf("Kayıt başladı: %s", f.name), scope) { cb -> e.startRecording(f, cb) }
                }
            }
        }
        Spacer(Modifier.weight(1f))
        if (!DjAudio.deviceOk) Text(dj("Ses çıkışı yok"), color = DjUi.rec, fontSize = 11.sp)
        Text(djf("CPU %d%%", (DjAudio.cpu * 100).toInt()), color = DjUi.muted, fontFamily = DjUi.mono, fontSize = 11.sp)
        if (DjAudio.underruns > 0) Text(djf("%d takılma", DjAudio.underruns), color = DjUi.warn, fontSize = 11.sp)
        Text(dj("Ara bellek"), color = DjUi.muted, fontSize = 11.sp)
        // One button per BLOCKS entry; the action gets the entry's index, not its size.
        DjAudio.BLOCKS.forEachIndexed { i, b ->
            DjButton("$b", on = DjAudio.block == b) {
                st.toast.work(dj("Ara bellek değişti") + ": $b", scope) { DjTopBarBlockAction(i).invoke() }
            }
        }
        // The latency is rounded to whole milliseconds.
        Text("%.0f ms".format(DjAudio.latencyMs), color = DjUi.muted, fontFamily = DjUi.mono, fontSize = 11.sp)
    }
}

