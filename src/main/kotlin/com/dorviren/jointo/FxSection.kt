/*
 * Three inspector sections that each read state.tick, return nothing when they have nothing to
 * show, and write edits back through EditorState by a field key: the selected effect, the scene
 * mood and the project's moving clips. Each slider change calls editFx, setMoodStrength or
 * editMovieClip with the new value. Toggles also call studioCommit straight after their edit, and
 * the mood slider commits through onCommit.
 */
package com.dorviren.jointo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Palette
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * The inspector's section for the selected effect ([EditorState.selFx]): its time window and,
 * by kind, its particle parameters or its shake amplitude and frequency, each slider writing
 * through [editFx]; the tint through the swatches; "Efekti sil" through [deleteFx].
 */
@Composable
fun FxSection(state: EditorState, ui: DeskUi, pickColor: (Int, (Int) -> Unit) -> Unit) {
    // Read so the section recomposes when the editor state changes and the sliders show current
    // values.
    state.tick
    // No effect section is shown when state.fx finds nothing for selFx, for example after the
    // effect was deleted.
    val e = state.fx(state.selFx) ?: return
    val k = e.preset
    val id = e.id
    val end = state.projectEnd
    StudioSection(ui, tr("Efekt"), Icons.Default.AutoAwesome, JointoPink, state.fxLabel(e)) {
        StudioCaption(tr("Zaman") + " · " + trf("%.1f–%.1f sn", e.start, e.end))
        // Start stays at least 0.1 s before the end and never below 0. With end 3, dragging to 3.5
        // gives 2.9. With end 0.05, the 0 floor wins, so start is 0.
        StudioSlider(tr("Başlangıç"), e.start, 0f..end, FxInspectorSec29) { v ->
            state.editFx(id, "start") { it.start = v.coerceAtMost(it.end - 0.1f).coerceAtLeast(0f) }
        }
        // End stays at least 0.1 s after start, even past the slider's range. With start 2,
        // dragging to 1 gives 2.1.
        StudioSlider(tr("Bitiş"), e.end, 0f..end, FxInspectorSec31) { v ->
            state.editFx(id, "end") { it.end = v.coerceAtLeast(it.start + 0.1f) }
        }
        // Amplitude and frequency apply to the shake kind only.
        if (k == FxKind.SHAKE) {
            StudioSlider(tr("Genlik"), e.amp, 0f..80f, { "${it.toInt()} px" }) { v -> state.editFx(id, "amp") { it.amp = v } }
            StudioSlider(tr("Frekans"), e.freq, 1f..20f, { trf("%.0f / sn", it) }) { v -> state.editFx(id, "freq") { it.freq = v } }
        }
        // The particle controls show when the kind has particles, and also when the preset is
        // null, because null?.particles is not false.
        if (k?.particles != false) {
            StudioCaption(tr("Parametreler"))
            StudioSlider(tr("Yoğunluk"), e.rate, 0f..120f, { trf("%.0f / sn", it) }, step = 1f) { v -> state.editFx(id, "rate") { it.rate = v } }
            StudioSlider(tr("Hız"), e.speed, 0.1f..3f, FxInspectorPct3) { v -> state.editFx(id, "speed") { it.speed = v } }
            StudioSlider(tr("Boyut"), e.size, 0.2f..3f, FxInspectorPct3) { v -> state.editFx(id, "size") { it.size = v } }
            StudioSlider(tr("Ömür"), e.life, 0.2f..8f, FxInspectorSec16) { v -> state.editFx(id, "life") { it.life = v } }
            StudioSlider(tr("Yön"), e.angle, -180f..180f, { "${it.toInt()}°" }, step = 1f) { v -> state.editFx(id, "angle") { it.angle = v } }
            StudioSlider(tr("Yayılma"), e.spread, 0f..360f, { "${it.toInt()}°" }, step = 1f) { v -> state.editFx(id, "spread") { it.spread = v } }
            StudioSlider(tr("Yerçekimi"), e.gravity, -400f..400f, { "${it.toInt()}" }, step = 5f) { v -> state.editFx(id, "gravity") { it.gravity = v } }
            StudioSlider(tr("Rüzgâr"), e.wind, -300f..300f, { "${it.toInt()}" }, step = 5f) { v -> state.editFx(id, "wind") { it.wind = v } }
            StudioSlider(tr("Işıma"), e.glow, 0f..1f, FxInspectorPct25) { v -> state.editFx(id, "glow") { it.glow = v } }
            StudioCaption(tr("Renk"))
            // Fire shows a note instead of swatches. Palette picks and the custom picker both
            // write tint under the same "tint" key.
            if (k == FxKind.FIRE) StudioCaption(tr("Ateş kendi rengini kullanır."))
            else FxSwatches(e.tint, { c -> state.editFx(id, "tint") { it.tint = c } }) {
                // The custom picker opens on the current tint and writes its result through the
                // same edit.
                pickColor(e.tint) { c -> state.editFx(id, "tint") { it.tint = c } }
            }
        }
        // The emitter-area hint shows unless the kind fills the frame. A null preset also shows
        // it.
        if (k?.fullFrame != true) {
            StudioCaption(tr("Yayıcı alanı"))
            StudioCaption(tr("Alanı tuvalde sürükleyerek taşı, köşesinden büyüt."))
        }
        // A toggle is one discrete change, so its edit is committed right away.
        DeskToggle(tr("Ekrana sabitle"), e.screen) { on -> state.editFx(id, "screen") { it.screen = on }; studioCommit(state) }
        JChipBtn(tr("Efekti sil"), false, androidx.compose.material3.MaterialTheme.colorScheme) { state.deleteFx(id) }
    }
}

/** The scene mood's strength ([setMoodStrength]) while a mood (View › Ruh hali) is on. */
@Composable
fun MoodSection(state: EditorState, ui: DeskUi) {
    state.tick
    val sc = state.project.scene
    // An unknown mood key or Mood.NONE hides the section.
    val m = Mood.entries.firstOrNull { it.key == sc.mood }?.takeIf { it != Mood.NONE } ?: return
    StudioSection(ui, tr("Ruh hali"), Icons.Default.Palette, JointoPurple, m.label) {
        // Each drag step sets the strength, and studioCommit runs once through onCommit.
        StudioSlider(tr("Güç"), sc.strength, 0f..1f, ::pct, onCommit = { studioCommit(state) }) { state.setMoodStrength(it) }
    }
}

/**
 * The project's moving clips (Animation › Hareketli klip): a chip picks one, whose place, size,
 * turn, time window, speed, loop and direction are set through [editMovieClip]; "Kaldır" takes it
 * out through [removeMovieClip].
 */
@Composable
fun MovieClipSection(state: EditorState, ui: DeskUi) {
    state.tick
    val clips = state.project.mclips
    if (clips.isEmpty()) return
    // The picked clip id lives only in this composable's remembered UI state and starts as nothing
    // picked.
    var selId by remember { mutableStateOf<String?>(null) }
    // When nothing is picked, or the picked clip is gone (after "Kaldır", say), the last clip is
    // shown.
    val mc = clips.firstOrNull { it.id == selId } ?: clips.last()
    val p = state.project
    StudioSection(ui, tr("Hareketli klipler"), Icons.Default.Movie, JointoPurple, mc.name) {
        // The picker row appears only with two or more clips. The chip of the shown clip is found
        // by identity.
        if (clips.size > 1) StudioChipRow(scrollable = true) {
            clips.forEach { c -> DeskChip(c.name, c === mc) { selId = c.id } }
        }
        // Position ranges follow the project size: x runs to the width, y to the height.
        StudioSlider(tr("Yatay"), mc.x, 0f..p.width.toFloat(), { "${it.toInt()} px" }, step = 1f) { v -> state.editMovieClip(mc, "x") { x = v } }
        StudioSlider(tr("Dikey"), mc.y, 0f..p.height.toFloat(), { "${it.toInt()} px" }, step = 1f) { v -> state.editMovieClip(mc, "y") { y = v } }
        StudioSlider(tr("Ölçek"), mc.scale, 0.05f..4f, ::pct) { v -> state.editMovieClip(mc, "scale") { scale = v } }
        StudioSlider(tr("Açı"), mc.rot, -180f..180f, { "${it.toInt()}°" }, step = 1f) { v -> state.editMovieClip(mc, "rot") { rot = v } }
        // The clip's start can be set anywhere up to the project's end.
        StudioSlider(tr("Başlangıç"), mc.start, 0f..state.projectEnd, MovieClipsSec10) { v -> state.editMovieClip(mc, "start") { start = v } }
        StudioSlider(tr("Hız"), mc.speed, 0.05f..8f, { "×" + fmt("%.2f", it) }) { v -> state.editMovieClip(mc, "speed") { speed = v } }
        DeskToggle(tr("Döngü"), mc.loop) { on -> state.editMovieClip(mc, "loop") { loop = on }; studioCommit(state) }
        DeskToggle(tr("Geriye oynat"), mc.back) { on -> state.editMovieClip(mc, "back") { back = on }; studioCommit(state) }
        JChipBtn(tr("Kaldır"), false, androidx.compose.material3.MaterialTheme.colorScheme) { state.removeMovieClip(mc) }
    }
}
