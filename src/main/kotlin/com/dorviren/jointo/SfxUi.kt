/*
 * Builds the sound-effects panel: a searchable, category-filtered list of SfxTrack entries, a
 * tempo readout, and the studio tab that connects both to the editor. The search text and the
 * selected category live in SfxUiState. The text field, the category chips and the list all read
 * and write that shared state. Preview playback goes through SfxPreview, and each row compares
 * SfxPreview.playing with its own track to decide how it looks. StudioSoundsTab supplies the
 * callback that turns a chosen track into a clip placed at the editor's current time.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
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
import com.dorviren.jointo.icons.filled.Stop
import kotlinx.coroutines.delay
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

val SfxColor = Color(0xFFFF8A3D)   // Ses efektleri vurgu rengi

@Composable
fun SfxBrowser(dragPrefix: String, onAdd: (SfxTrack) -> Unit) {
    val cs = MaterialTheme.colorScheme
    // Stops any preview when the browser leaves composition, so a sound started by hovering does
    // not keep playing after the panel goes away.
    DisposableEffect(Unit) { onDispose { SfxPreview.stop() } }
    // q is captured once per composition. The submit lambda re-reads SfxUiState.query instead, so
    // pressing Enter uses the text as it is at that moment.
    val q = SfxUiState.query

    OutlinedTextField(SfxUiState.query, { SfxUiState.query = it },
        modifier = Modifier.fillMaxWidth()
            .onSubmit(q.isNotBlank()) {
                // Enter adds the first track, in enum order, that passes the same category and
                // text test as the list below, which is the top row shown. If nothing matches,
                // nothing is added. Submit is enabled only for non-blank text, and cancel only
                // clears text that is non-empty.
                SfxTrack.entries.firstOrNull {
                    (SfxUiState.cat == null || it.cat == SfxUiState.cat) && it.matches(SfxUiState.query)
                }?.let(onAdd)
            }
            .onCancel(SfxUiState.query.isNotEmpty()) { SfxUiState.query = "" },
        textStyle = MaterialTheme.typography.bodySmall,
        placeholder = { Text(tr("Ses ara…"), fontSize = 11.sp) },
        leadingIcon = { Icon(Icons.Default.Search, null, modifier = Modifier.size(16.dp)) },
        singleLine = true, shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = SfxColor))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)) {
        SfxCatChips()
    }

    // A null category means every category passes, so only the text match filters.
    val shown = SfxTrack.entries.filter {
        (SfxUiState.cat == null || it.cat == SfxUiState.cat) && it.matches(q) }
    if (shown.isEmpty()) Text(tr("Bu aramayla ses bulunamadı"), color = cs.onSurfaceVariant,
        fontSize = 11.sp)
    // Holds the previous row's category. A header is written each time the category changes,
    // giving one header per run of same-category tracks. Headers appear only when no category is
    // selected.
    var lastCat: SfxCat? = null
    for (t in shown) {
        if (SfxUiState.cat == null && t.cat != lastCat) {
            lastCat = t.cat
            Text("${t.cat.emoji}  ${t.cat.label.uppercase(I18n.locale)}", color = cs.onSurfaceVariant,
                fontSize = 10.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp,
                modifier = Modifier.padding(top = 4.dp))
        }
        // key(t) ties each row's remembered hover source and effect to its own track. When
        // filtering removes rows, the remaining rows keep their own state instead of taking over a
        // neighbour's.
        key(t) { SfxRow(t, dragPrefix, onAdd) }
    }
}

@Composable
private fun SfxRow(t: SfxTrack, dragPrefix: String, onAdd: (SfxTrack) -> Unit) {
    val cs = MaterialTheme.colorScheme
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    // Derived from the single shared SfxPreview.playing value, so only the row whose track equals
    // it shows the playing look.
    val playing = SfxPreview.playing == t
    // Üzerine gelince kısa bir gecikmeyle dinlet; ayrılınca durdur
    LaunchedEffect(hovered) {
        // The effect restarts whenever hovered flips. Leaving before 450 ms cancels the delay, so
        // sweeping quickly across rows plays nothing. On leave, playback is stopped only if this
        // row's track is the one playing, so a preview started by another row is not cut off.
        if (hovered) { delay(450); if (SfxPreview.playing != t) SfxPreview.play(t) }
        else if (SfxPreview.playing == t) SfxPreview.stop()
    }
    // The duration is computed once per track and reused across recompositions.
    val dur = remember(t) { Sfx.duration(t) }
    // Clicking the row stops any preview and then adds the track. The drag payload is the prefix
    // followed by the track id, for example "sfx:" plus the id when called from the studio tab.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(when {
                // The playing state takes precedence over hover, both for the background and for
                // the border colour.
                playing -> SfxColor.copy(alpha = 0.14f)
                hovered -> cs.surfaceVariant.copy(alpha = 0.7f)
                else -> Color.Transparent
            })
            .border(1.dp, if (playing) SfxColor else cs.outline.copy(alpha = 0.6f),
                RoundedCornerShape(12.dp))
            .hoverable(hover).dragSource("$dragPrefix${t.id}", t.label)
            .clickable { SfxPreview.stop(); onAdd(t) }
            .padding(horizontal = 6.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically) {
        JTooltip(if (playing) tr("Durdur") else tr("Dinle")) {
            // The round button only toggles the preview. As the inner clickable it takes the
            // click, so the row's add handler does not run.
            Box(Modifier.size(30.dp).clip(CircleShape)
                .background(if (playing) SfxColor else SfxColor.copy(alpha = 0.16f))
                .clickable { SfxPreview.toggle(t) },
                contentAlignment = Alignment.Center) {
                Icon(if (playing) Icons.Default.Stop else Icons.Default.PlayArrow, null,
                    modifier = Modifier.size(17.dp), tint = if (playing) Color.White else SfxColor)
            }
        }
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(t.label, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
            Text("${t.cat.label} · ${trf("%.1f sn", dur)}",
                color = cs.onSurfaceVariant, fontSize = 10.sp, maxLines = 1)
        }
        SfxWave(t, Modifier.width(44.dp).padding(end = 4.dp))
        Icon(Icons.Default.Add, tr("Ekle"), modifier = Modifier.size(16.dp), tint = cs.onSurfaceVariant)
    }
}

/** SFX dalgaformu — sesin zarfından 18 çubuk çizer. */
@Composable
private fun SfxWave(t: SfxTrack, modifier: Modifier) {
    // The envelope is built once per track. When Sfx.pcm returns null, the array is empty and the
    // canvas draws nothing.
    val env = remember(t) { Sfx.pcm(t)?.let { Audio.envelope(it) } ?: FloatArray(0) }
    Canvas(modifier.padding(vertical = 2.dp).size(44.dp, 22.dp)) {
        if (env.isEmpty()) return@Canvas
        // The width is split into 18 slots. Each bar is 60% of its slot, with a 20% margin on the
        // left.
        val bars = 18; val gap = size.width / bars
        for (i in 0 until bars) {
            // Slot i covers envelope indices [a, b) using integer division. With 40 samples, slot
            // 0 is 0..2 and slot 1 is 2..4. With 9 samples, slot 0 would get b = 0, which is
            // raised to 1. Slots then reuse samples instead of coming out empty, and coerceAtMost
            // keeps b within range.
            val a = i * env.size / bars
            val b = ((i + 1) * env.size / bars).coerceAtLeast(a + 1).coerceAtMost(env.size)
            var peak = 0f
            for (j in a until b) peak = maxOf(peak, env[j])
            // The slot's peak is scaled by the canvas height, with a 1.5 px floor so quiet slots
            // still show a sliver. The bar is centred vertically.
            val h = (peak * size.height).coerceAtLeast(1.5f)
            drawRect(SfxColor.copy(alpha = 0.7f),
                topLeft = Offset(i * gap + gap * 0.2f, (size.height - h) / 2),
                size = Size(gap * 0.6f, h))
        }
    }
}


/** Müziğin temposunu ve vuruş aralığını gösterir. */
@Composable
fun BeatInfo(src: String?) {
    val cs = MaterialTheme.colorScheme
    BeatSync.version        // sürüm değişince yeniden çiz
    if (src == null) {
        Text(tr("Ritme hizalama için önce bir müzik seç."),
            color = cs.onSurfaceVariant, fontSize = 11.sp); return
    }
    // A null grid means no beat grid is available yet, so the "searching" text is shown. The grid
    // is asked for again on every recomposition.
    val g = BeatSync.grid(src)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("♪", color = AudioColor, fontSize = 15.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.width(6.dp))
        // BPM is shown with no decimals and the beat period with two decimals.
        Text(if (g == null) tr("Vuruşlar bulunuyor…")
            else trf("Tempo: %.0f BPM · vuruş %.2f sn", g.bpm, g.period),
            fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/** Stüdyo sekmesi — Ritim & Sesler. */
@Composable
fun StudioSoundsTab(state: EditorState) {
    val cs = MaterialTheme.colorScheme
    state.tick         // tick değişince yeniden çiz
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(tr("Ritim"), fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
        BeatInfo(state.project.music)
        // These toggles write directly into the BeatSync and Sfx objects, not into the editor
        // state.
        DeskToggle(tr("Vuruşa yapış"), BeatSync.studioSnap,
            tr("Klipler, efektler ve oynatma başı müzik vuruşlarına yapışır (Shift: serbest)."))
            { BeatSync.studioSnap = it }
        DeskToggle(tr("Efektlere uygun ses"), Sfx.autoFx,
            tr("Efekt eklenince eşleşen ses de eklenir: Patlama → Pop, Konfeti → Alkış…"))
            { Sfx.autoFx = it }

        // It has zero height, but the column's 8 dp spacing is added on both sides of it. That
        // makes the gap between the two sections 16 dp instead of 8.
        Spacer(Modifier.width(1.dp))
        Text(tr("Ses efektleri"), fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
        Text(tr("Tıkla: oynatma başına eklenir. Sürükle: zaman çizelgesinde istediğin ana bırak. Üzerine gel: dinle."),
            color = cs.onSurfaceVariant, fontSize = 11.sp, lineHeight = 15.sp)
        // A click creates a clip for the track at state.time. The clip is added, then selected,
        // then announced in the status message.
        SfxBrowser("sfx:") { t ->
            val clip = Sfx.clip(t, state.time)
            state.addClip(clip); state.selectClip(clip)
            state.message = trf("%s eklendi", t.label)
        }
    }
}
