/*
 * Builds the film's sound tab. One remembered recorder, a recording flag and the playhead time at
 * the start of the take drive voice-over. The record chip starts the take and plays the film. A
 * 100 ms ticking effect keeps the capsule's readouts fresh. stop() finishes the take and turns its
 * result into a saved clip or a message. Imported files join film.voices and become selected,
 * while music rows and effect chips drop clips through FilmDrop.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The film's Ses tab: built-in music, sound effects, audio files ([importAudioClip]) and voice-over
 * takes recorded from the playhead ([VoiceRecorder] → [saveVoiceClip] into film.voices). Leaving
 * the tab cancels a running take ([SoundsSectionDisposable]).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FilmSoundsSection(ed: FilmEditor) {
    val cs = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    // The recorder is remembered, so every start, finish, cancel, elapsed and level call reaches
    // the same instance across recompositions.
    val rec = remember { VoiceRecorder() }
    var recording by remember { mutableStateOf(false) }
    // This holds the playhead time when the take began. It is passed as state to saveVoiceClip,
    // which places the clip there.
    val startAt = remember { mutableFloatStateOf(0f) }
    // The counter only counts. Reading it inside the capsule block recomposes that block every 100
    // ms, so elapsed time and level refresh.
    var tick by remember { mutableStateOf(0) }
    // Keyed on recording, the effect is rebuilt whenever a take starts or ends.
    // SoundsSectionDisposable gets the setter so it can clear the flag.
    DisposableEffect(rec, recording) { SoundsSectionDisposable(recording, rec) { recording = it } }
    // The capsule's time and level follow the take.
    LaunchedEffect(recording) { while (recording) { delay(100); tick++ } }

    fun stop() {
        // Both capsule callbacks call stop, and this guard makes any call after the take has ended
        // do nothing.
        if (!recording) return
        val r = rec.finish()
        recording = false
        ed.playing = false
        when (r) {
            is VoiceResult.Ok -> scope.launch { saveVoiceClip(ed, ed.film, r, startAt) }
            VoiceResult.TooShort -> ed.message = tr("Kayıt çok kısa")
            VoiceResult.Silent -> ed.message = tr("Mikrofon ses almadı. Gizlilik ayarlarında Jointo'ya mikrofon izni ver.")
            VoiceResult.Failed -> ed.message = tr("Mikrofon açılamadı")
        }
    }

    FilmCap(tr("Seslendirme"))
    Text(tr("Film oynarken konuş; kayıt oynatma çubuğundan başlar."), fontSize = 12.sp, color = cs.onSurfaceVariant)
    JChip(tr("Ses kaydet"), recording) {
        ed.playing = false
        // The playhead is captured before the take starts, so the clip lands where speaking began,
        // not where it ended.
        startAt.floatValue = ed.t
        // The film plays while the take runs, so the voice can follow the picture.
        if (rec.start(ed.film.id)) { recording = true; ed.playing = true } else ed.message = micFailText(rec.failure)
    }
    if (recording) {
        tick
        RecordCapsule(0, rec.elapsed(), rec.level(), { stop() }, { stop() }) {
            rec.cancel(); recording = false; ed.playing = false; ed.message = tr("Kayıt iptal edildi")
        }
    }

    JChip(tr("Ses dosyası ekle…"), false) {
        // A cancelled dialog returns null and leaves without a message.
        val f = FileDialogs.open(tr("Ses dosyası ekle…"), FileDialogs.AUDIO) ?: return@JChip
        val c = importAudioClip(f, ed.film, ed) ?: run { ed.message = tr("Ses dosyası açılamadı"); return@JChip }
        ed.edit { ed.film.voices.add(c) }
        // The new clip was appended, so lastIndex selects it.
        ed.sel = FilmSel.Voice(ed.film.voices.lastIndex)
        ed.message = tr("Eklendi")
    }

    FilmCap(tr("Müzik seç"))
    // Pro tracks are offered only with Jointo Pro.
    MusicTrack.entries.filter { !it.pro || Pro.active }.forEach { m ->
        FilmPanelRow(m.label, m.desc) { FilmDrop.audio(ed, "film:m:" + m.res, 0f) }
    }

    FilmCap(tr("Ses efektleri"))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Effects drop at the playhead ed.t, while music tracks are dropped at 0.
        SfxTrack.entries.forEach { s -> JChip(s.label, false) { FilmDrop.sfx(ed, s, ed.t) } }
    }
}
