/*
 * Shows the instrument settings of the selected track and sends every edit back through helper
 * calls such as set, pickPreset, pickGm and pickSampler, each given the editor state and the
 * track. The instrument type picks which settings section is drawn, and the chip row above it
 * switches that type. The click lambdas are wrapped in remember, keyed on the values they capture,
 * so that new lambdas are made only when those values change. A left column holds the settings.
 * Synth knobs appear only for synths, and a preview keyboard fills the rest of the width.
 */
package com.dorviren.jointo

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The instrument panel composable.
// It draws the selected track's instrument controls (type chips, presets, drum models,
// GM picker, synth knobs, mini keyboard) and wires their actions to the editor state.
@Composable
fun InstrumentPanel(st: MusicEditorState) {
    // The value is read and thrown away so that this body depends on it. If it is observable
    // state, an edit that bumps it redraws the panel, even though the track data is read through
    // plain calls.
    st.rev
    // A missing selection and a track id that the project can't resolve both lead to the
    // placeholder below.
    val t = st.selTrack?.let { st.project.track(it) }
    // Returning early skips the whole layout, so no keyboard or chips are drawn without a track.
    if (t == null) { Text(td("Bir kanal seç"), color = MusicUi.muted, modifier = Modifier.padding(16.dp)); return }
    // A null instrument means a plain audio channel, which is the state the first chip marks as
    // selected.
    val inst = t.instrument
    Row(Modifier.fillMaxSize().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Column(Modifier.width(250.dp).fillMaxHeight().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text("${t.name} · ${MusicInstrumentSpec.label(inst)}", color = MusicUi.ink, fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(td("Çalgı türü"), color = MusicUi.muted, fontSize = 10.sp)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // The null check means a click on the already selected audio chip issues no set.
                // inst is a remember key, so the lambda always checks the current instrument.
                Chip(td("Ses kanalı"), inst == null, onClick = remember(inst, st, t) {
                    {
                        if (inst != null) set(st, t, td("Çalgı"), null)
                    }
                })
                // This chip and the next two call set with a new default spec ("pluck", "909",
                // program 0) even when that type is already selected.
                Chip(td("Synth"), MusicInstrumentSpec.type(inst) == "synth",
                    onClick = remember(st, t) {
                        {
                            set(st, t, td("Çalgı"), MusicInstrumentSpec.synth("pluck"))
                        }
                    })
                Chip(td("Davul makinesi"), MusicInstrumentSpec.type(inst) == "drums",
                    onClick = remember(st, t) {
                        {
                            set(st, t, td("Çalgı"), MusicInstrumentSpec.drums("909"))
                        }
                    })
                // The lock sign only changes the label when the feature isn't allowed. The click
                // below is not gated in this panel.
                val gm = (if (MusicPro.allowed(MusicFeature.SOUND_LIBRARY)) "" else "🔒 ") + td("GM çalgı")
                Chip(gm, MusicInstrumentSpec.type(inst) == "sf2", onClick = remember(st, t) {
                    {
                        set(st, t, td("Çalgı"), MusicInstrumentSpec.sf2(0))
                    }
                })
                // The sampler goes through pickSampler instead of building a spec here.
                Chip(td("Örnekleyici"), MusicInstrumentSpec.type(inst) == "sampler",
                    onClick = remember(st, t) { { pickSampler(st, t) } })
            }

            // A type outside these four cases, including the audio channel, draws no settings
            // section.
            when (MusicInstrumentSpec.type(inst)) {
                "synth" -> {
                    Text(td("Hazır ayar"), color = MusicUi.muted, fontSize = 10.sp)
                    // Presets are laid out two per row, so 5 presets give rows of 2, 2 and 1.
                    MusicInstrumentSpec.SYNTH_PRESETS.chunked(2).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                            // A chip shows as selected when the instrument's "preset" field equals
                            // that preset's key.
                            row.forEach { (k, label) ->
                                Chip(td(label), inst!!.optString("preset") == k,
                                    onClick = remember(k, st, t) { { pickPreset(k, st, t) } })
                            }
                        }
                    }
                }
                "drums" -> {
                    Text(td("Model"), color = MusicUi.muted, fontSize = 10.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                        MusicInstrumentSpec.DRUM_MODELS.forEach { (k, label) ->
                            Chip(td(label), inst!!.optString("model") == k,
                                onClick = remember(k, st, t) { { pickDrumModel(k, st, t) } })
                        }
                    }
                }
                "sf2" -> {
                    // The warning and the download button appear only while the bridge reports the
                    // fallback sound.
                    if (MusicInstrumentBridge.usesFallback(inst)) {
                        val scope = rememberCoroutineScope()
                        Text(td("GM ses bankası henüz indirilmedi: yaklaşık bir ses çalıyor."),
                            color = JointoPinkText, fontSize = 11.sp)
                        TonalButton(td("GM bankasını indir (32 MB)"),
                            onClick = remember(st, scope) {
                                {
                                    // The download starts only if proOk passes, and it runs as a
                                    // state task with a progress label on the remembered scope.
                                    if (st.proOk(MusicFeature.SOUND_LIBRARY)) st.task(scope, td("GM ses bankası indiriliyor…")) { loadGmBank(st) }
                                }
                            })
                    }
                    // The picker gets the stored program and the drum flag, and it reports back a
                    // program and a drum flag, which go to pickGm.
                    GmPicker(inst!!.optInt("program"), MusicInstrumentSpec.isDrums(inst),
                        onPick = remember(st, t) { { p, d -> pickGm(st, t, p, d) } })
                }
                "sampler" -> {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A missing "rootNote" field reads as 60. Because root is a remember key,
                        // the stepper lambdas always shift from the shown note.
                        val root = inst!!.optInt("rootNote", 60)
                        MStepper(MusicTheory.noteName(root),
                            onMinus = remember(root, st, t) { { shiftRootDown(root, st, t) } },
                            onPlus = remember(root, st, t) { { shiftRootUp(root, st, t) } }, w = 44.dp)
                        Text(td("Kök nota"), color = MusicUi.muted, fontSize = 11.sp)
                    }
                }
            }
        }
        // The knobs take their own column between the settings and the keyboard, and only for
        // synths.
        if (MusicInstrumentSpec.type(inst) == "synth") SynthKnobs(st, t)
        // weight(1f) gives this column all the width that is left after the 250 dp settings column
        // and the knobs.
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(td("Dinlemek için tuşlara tıkla"), color = MusicUi.muted, fontSize = 10.sp)
            if (inst != null) {
                // The audio channel has no instrument to play, so it gets no keyboard. The lambda
                // is keyed only on the track.
                MiniKeyboard(Modifier.fillMaxWidth().height(70.dp), onKey = remember(t) { { n -> playNote(t, n) } })
            }
        }
    }
}
