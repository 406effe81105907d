/*
 * Builds the film editor's inspector and the field groups it shares with the library panel. Each
 * composable reads ed.rev first so that it recomposes when the editor's revision changes, because
 * the shot, text and clip fields it shows are plain properties. Edits take one of three routes:
 * ed.edit for a single discrete change, ed.editMerged keyed by field and object id for typing, and
 * FilmSlider's begin, preview and commit for drags. The selection decides which group is shown,
 * and FilmLayout.inspTab picks the tab within a shot or a text.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The film editor's inspector: edits the selection ([FilmEditor.sel]) — a shot, a text, a sound or
 * the music — or, with nothing selected, the film. Two tabs ([FilmLayout.inspTab]) split a shot
 * (clip / transition) and a text (text / animation). Every change goes through [FilmEditor].
 */
@Composable
fun FilmInspector(ed: FilmEditor, layout: FilmLayout, openAndPlay: (Project) -> Unit, modifier: Modifier = Modifier) {
    val cs = MaterialTheme.colorScheme
    // Only read to subscribe this composable to the editor's revision; the value itself is not
    // used.
    ed.rev
    Column(
        modifier.background(cs.surface).verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val sel = ed.sel
        val shot = ed.selShot
        val text = ed.selText
        // Only shots and texts have two tabs; voices, music and the film view have none.
        val tabs = when {
            shot != null -> listOf(tr("Özellikler"), tr("Geçişler"))
            text != null -> listOf(tr("Yazı"), tr("Animasyon"))
            else -> emptyList()
        }
        // A different kind of selection opens on its first tab.
        LaunchedEffect(shot != null, text != null) { layout.inspTab = 0 }
        // With no shot or text selected, no tab row is drawn, but inspTab keeps its value.
        if (tabs.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            tabs.forEachIndexed { i, t -> JChip(t, layout.inspTab == i) { layout.inspTab = i } }
        }
        // inspTab lives in FilmLayout, and the reset effect above runs only after this
        // composition. So the first frame after switching kinds can still carry the old index. The
        // clamp keeps any stray value inside the two tabs: 5 becomes 1 and -1 becomes 0.
        val tab = layout.inspTab.coerceIn(0, 1)
        // Branch order sets precedence: a shot wins over a text, and the voice and music branches
        // are reached only when neither is selected.
        when {
            shot != null && tab == 1 -> FilmTransitionPick(ed, shot)
            shot != null -> FilmShotFields(ed, shot, openAndPlay)
            text != null && tab == 1 -> FilmTextAnimSection(ed, text)
            text != null -> FilmTextFields(ed, text)
            // A voice index that no longer exists in film.voices renders nothing rather than
            // failing.
            sel is FilmSel.Voice -> ed.film.voices.getOrNull(sel.i)?.let { FilmVoiceFields(ed, it) }
            // A Music selection on a film without music falls through to the film summary.
            sel == FilmSel.Music && ed.film.music != null -> FilmMusicFields(ed)
            else -> {
                Text(ed.film.name, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                Text(trf("%.1f sn", ed.total), fontSize = 12.sp, color = cs.onSurfaceVariant)
                Text(tr("Bir klip ya da yazı seç: geçişini ve animasyonunu buradan ayarla. Tek tıkla tüm filme animasyon için üstteki Canlandır'ı kullan."), fontSize = 12.sp, color = cs.onSurfaceVariant)
            }
        }
        // Every non-null selection, music included, gets duplicate and delete; what each does for
        // each kind is left to FilmEditor.
        if (sel != null) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            JChip(tr("Çoğalt"), false) { ed.duplicateSelected() }
            JChip(tr("Sil"), false) { ed.deleteSelected() }
        }
    }
}

/** A slider whose drag is one undo step ([FilmEditor.begin] … [FilmEditor.commit]). */
@Composable
fun FilmSlider(ed: FilmEditor, label: String, value: Float, range: ClosedFloatingPointRange<Float>, step: Float = 0f, set: (Float) -> Unit) {
    // onStart opens the step and onChange applies and previews each move. onCommit applies the
    // final value, then commits. set is called in both, so the model ends on the value the slider
    // stopped at. The label shows one decimal in the default locale.
    StudioSlider(
        label, value, range, { v -> String.format("%.1f", v) }, step,
        onStart = { ed.begin() },
        onCommit = { v -> set(v); ed.commit() },
        onChange = { v -> set(v); ed.preview() },
    )
}

/** A title card's text, length and colour, or a video / scene clip's speed and sound. */
@Composable
private fun FilmShotFields(ed: FilmEditor, s: Shot, openAndPlay: (Project) -> Unit) {
    // Read here too: the fields below are plain properties, and this call is skipped when its
    // arguments are the same objects.
    ed.rev
    // p is null when the shot has no project id or ed.projects lacks it; then no "Sahneyi aç" chip
    // is shown.
    val p = s.projectId?.let { ed.projects[it] }
    if (s.isTitle) {
        // The key includes the shot id, so typing in one shot's title is kept apart from its
        // subtitle and from other shots.
        OutlinedTextField(s.title, { v -> ed.editMerged("title:" + s.id) { s.title = v } },
            label = { Text(tr("Başlık")) }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(s.subtitle, { v -> ed.editMerged("subtitle:" + s.id) { s.subtitle = v } },
            label = { Text(tr("Alt yazı")) }, modifier = Modifier.fillMaxWidth())
        FilmSlider(ed, tr("Süre (sn)"), s.seconds, 0.5f..20f) { s.seconds = it }
        FilmColorRow(ed, tr("Renk"), s.color) { s.color = it }
    } else {
        // Read-only length from FilmPlayer.clipLength, which gets the project as well as the shot.
        Text(trf("%.1f sn", FilmPlayer.clipLength(s, p)), fontSize = 12.sp)
        // Speed goes through FilmPlayer.setSpeed instead of being assigned to s.speed directly.
        FilmSlider(ed, tr("Hız"), s.speed, Film.SPEED_MIN..Film.SPEED_MAX) { FilmPlayer.setSpeed(s, it) }
        // A toggle is one ed.edit call, not a begin and commit pair.
        DeskToggle(tr("Sessiz"), s.muted) { on -> ed.edit { s.muted = on } }
        FilmSlider(ed, tr("Ses düzeyi"), s.volume, 0f..2f) { s.volume = it }
        if (s.kind == Shot.SCENE) {
            // Repeat uses a float slider stepped by 1 on 1 to 10 and is truncated back to an Int,
            // e.g. 3.0 becomes 3.
            FilmSlider(ed, tr("Tekrar"), s.repeat.toFloat(), 1f..10f, 1f) { s.repeat = it.toInt() }
            // Stops film playback before handing the scene's project to openAndPlay.
            p?.let { JChip(tr("Sahneyi aç"), false) { ed.playing = false; openAndPlay(it) } }
        }
    }
}

/** The transition into [s] ([Transition.entries]) and its length, [Shot.trSec]. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FilmTransitionPick(ed: FilmEditor, s: Shot) {
    ed.rev
    FilmCap(tr("Geçişler"))
    Text(tr("Seçili klibin girişine uygulanır. Şeritte iki klip arasındaki yuvarlak düğme de aynı işi yapar."), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // One chip per Transition entry; the chosen one is set in a single edit.
        Transition.entries.forEach { t -> JChip(t.label, s.transition == t) { ed.edit { s.transition = t } } }
    }
    // CUT has no length, so its slider is hidden; trSec keeps its last value for when another
    // transition is picked.
    if (s.transition != Transition.CUT) FilmSlider(ed, tr("Geçiş süresi"), s.trSec, 0.1f..3f) { s.trSec = it }
}

/** A film text: its words, style, time on the film. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FilmTextFields(ed: FilmEditor, x: FilmText) {
    ed.rev
    OutlinedTextField(x.text, { v -> ed.editMerged("text:" + x.id) { x.text = v } },
        label = { Text(x.style.label) }, modifier = Modifier.fillMaxWidth())
    // Only the LOWER style has a second line; other styles keep x.sub but do not show it.
    if (x.style == FilmTextStyle.LOWER) OutlinedTextField(x.sub, { v -> ed.editMerged("sub:" + x.id) { x.sub = v } },
        label = { Text(tr("Unvan ya da açıklama")) }, modifier = Modifier.fillMaxWidth())
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FilmTextStyle.entries.forEach { st -> JChip(st.label, x.style == st) { ed.edit { x.style = st } } }
    }
    // The upper bound is the film's total length but at least 1 second, so a short film still
    // gives a usable range; a total of 0.4 gives 0 to 1.
    FilmSlider(ed, tr("Başlangıç"), x.start, 0f..ed.total.coerceAtLeast(1f)) { x.start = it }
    // Length runs from Film.MIN_CLIP to 30 seconds, independent of the film's total.
    FilmSlider(ed, tr("Süre (sn)"), x.length, Film.MIN_CLIP..30f) { x.length = it }
}

/** A sound on the film's sound track: name, start and volume. */
@Composable
private fun FilmVoiceFields(ed: FilmEditor, c: AudioClip) {
    ed.rev
    OutlinedTextField(c.name, { v -> ed.editMerged("voice:" + c.id) { c.name = v } },
        label = { Text(tr("Yeniden adlandır")) }, modifier = Modifier.fillMaxWidth())
    // Duration is shown but cannot be edited here.
    Text(trf("%.1f sn", c.duration), fontSize = 12.sp)
    FilmSlider(ed, tr("Başlangıç"), c.start, 0f..ed.total.coerceAtLeast(1f)) { c.start = it }
    FilmSlider(ed, tr("Ses düzeyi"), c.volume, 0f..2f) { c.volume = it }
}

/** The film music's start, level and fades. */
@Composable
fun FilmMusicFields(ed: FilmEditor) {
    ed.rev
    val f = ed.film
    // A film without a musicName shows the generic "Müzik" label.
    Text(f.musicName ?: tr("Müzik"), fontSize = 13.sp, fontWeight = FontWeight.Bold)
    FilmSlider(ed, tr("Başlangıç"), f.musicStart, 0f..ed.total.coerceAtLeast(1f)) { f.musicStart = it }
    FilmSlider(ed, tr("Müzik sesi"), f.musicVolume, 0f..2f) { f.musicVolume = it }
    FilmSlider(ed, tr("Başta yumuşak giriş"), f.musicFadeIn, 0f..10f) { f.musicFadeIn = it }
    FilmSlider(ed, tr("Sonda yumuşak çıkış"), f.musicFadeOut, 0f..10f) { f.musicFadeOut = it }
}

/** Swatches for one colour field; the last swatch opens [ColorSheet]. Each pick is one edit. */
@Composable
fun FilmColorRow(ed: FilmEditor, label: String, color: Int, set: (Int) -> Unit) {
    // Whether ColorSheet is open is local to this row, so each colour field has its own sheet.
    var sheet by remember { mutableStateOf(false) }
    FilmCap(label)
    FxSwatches(color, { c -> ed.edit { set(c) } }) { sheet = true }
    // The pick callback does not close the sheet; it closes only through its dismiss callback.
    if (sheet) ColorSheet(color, { c -> ed.edit { set(c) } }) { sheet = false }
}

/** The Renk tab: the selected title card's colour, or the selected text's colours. */
@Composable
fun FilmColorSection(ed: FilmEditor) {
    ed.rev
    // Only a title card has a colour here; any other selected shot falls through to the text
    // check.
    val s = ed.selShot?.takeIf { it.isTitle }
    val x = ed.selText
    when {
        s != null -> FilmColorRow(ed, tr("Başlık kartı"), s.color) { s.color = it }
        x != null -> {
            // A text with no own text colour shows -1, which as an ARGB int is opaque white; the
            // change goes through FilmTypo.setTextColor, not a plain assignment.
            FilmColorRow(ed, tr("Yazı rengi"), x.textColor ?: -1) { FilmTypo.setTextColor(x, it) }
            FilmColorRow(ed, tr("Renk"), x.color) { x.color = it }
        }
        else -> Text(tr("Bir yazı ya da başlık kartı seç; renge tıklayınca ona uygulanır."), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** The Ayarlar tab: the film's name, aspect, music, magnet and the editor's panel sizes. */
@Composable
fun FilmSettingsSection(ed: FilmEditor, layout: FilmLayout) {
    ed.rev
    // The key is just "name" because the film has only one name.
    OutlinedTextField(ed.film.name, { v -> ed.editMerged("name") { ed.film.name = v } },
        label = { Text(tr("Film adı")) }, modifier = Modifier.fillMaxWidth())
    FilmAspectMenu(ed)
    // The magnet is an editor setting, set directly rather than through ed.edit.
    DeskToggle(tr("Mıknatıs"), ed.magnet) { ed.magnet = it }
    // Music controls and beat fitting appear only when the film has music.
    if (ed.film.music != null) {
        FilmMusicFields(ed)
        JChip(tr("Ritme diz"), false) { ed.fitToBeats() }
    }
    // Resets FilmLayout's panel sizes; the film is not changed.
    JChip(tr("Panel düzenini sıfırla"), false) { layout.reset() }
}
