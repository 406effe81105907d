/*
 * Draws the clip timeline and reacts to the mouse wheel. MusicTimeline reads the editor state,
 * fills a state map with waveform peaks on the IO dispatcher, and passes pointer presses to a
 * remembered gesture handler. drawTimeline paints the lanes with their clips, then the bar lines,
 * the ruler and the playhead, so each later layer covers the earlier ones. drawPeaks fills a
 * clip's waveform. The section dropdown appears whenever secMenu, which the gesture handler also
 * receives, holds a bar and an offset. Its items change the project through st.change.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * The editor's clip timeline: a ruler (bars, sections, loop region) over one lane per track, x in
 * bars as (x + st.scrollX) / st.zoom and lanes scrolled by st.scrollY, the same mapping
 * [TimelineGestureHandler] and [hitTest] use with the [ruler] and [lane] heights drawn here. A
 * right click on the ruler opens the section menu of that bar; the wheel scrolls, Ctrl+wheel zooms.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun MusicTimeline(st: MusicEditorState, modifier: Modifier) {
    // Reading the revision counter here ties this composition to it, as the Canvas below is, so
    // the peak file list and the menu follow edits made in place.
    st.rev
    val density = LocalDensity.current.density
    // 24 dp and 44 dp converted to pixels, for example 48 and 88 px at density 2; the gesture
    // handler is built with these same values, so drawing and hit mapping stay in step.
    val ruler = 24f * density
    val lane = 44f * density
    // Holds the clicked bar and the pointer offset of an open section menu, with null meaning
    // closed; it is keyed on st, so a new editor state starts with the menu closed.
    val secMenu = remember(st) { mutableStateOf<Pair<Double, Offset>?>(null) }
    // Rebuilt when st or either height changes, because the handler captures all three.
    val handler = remember(st, ruler, lane) { TimelineGestureHandler(st, ruler, lane, secMenu) }
    val tm = rememberTextMeasurer()
    // Waveform peaks of the audio and loop files, loaded off the UI thread.
    val peaks = remember { mutableStateMapOf<String, FloatArray>() }
    // The file of every non-note clip, with duplicates removed so a file shared by several clips
    // loads once; as the effect key, the list restarts loading whenever such a clip is added or
    // removed.
    val files = st.project.tracks.flatMap { t -> t.clips.filter { it.kind != ClipKind.NOTES }.map { it.file } }.distinct()
    LaunchedEffect(files) {
        // Files already in the map are skipped, so a restart loads only new ones, one after
        // another; each arriving entry recomposes the timeline, and entries for files no longer
        // used stay in the map.
        files.filter { it !in peaks }.forEach { f -> peaks[f] = withContext(Dispatchers.IO) { loadPeaks(f) } }
    }
    // The lanes' drawn height, for the wheel's vertical scroll limit.
    val h = remember { floatArrayOf(0f) }
    // clipToBounds keeps clip boxes and section lines scrolled past the edge from painting outside
    // the timeline.
    Box(modifier.clipToBounds().background(MusicUi.laneA)) {
        Canvas(Modifier.fillMaxSize()
            .onPointerEvent(PointerEventType.Scroll) { e ->
                val d = e.changes.first().scrollDelta
                val mods = e.keyboardModifiers
                when {
                    // Ctrl or Meta zooms by 12% per wheel step, growing on a negative y delta and
                    // shrinking otherwise; for example, 100 becomes 112 or about 89.3, held within
                    // 16 to 1200 pixels per bar.
                    mods.isCtrlPressed || mods.isMetaPressed ->
                        st.zoom = (st.zoom * if (d.y < 0f) 1.12f else 1f / 1.12f).coerceIn(16f, 1200f)
                    // Shift or a mostly horizontal gesture scrolls sideways by the larger axis's
                    // delta times 40 px; scrollX never goes below 0 and has no upper limit.
                    mods.isShiftPressed || abs(d.x) > abs(d.y) ->
                        st.scrollX = (st.scrollX + (if (abs(d.x) > abs(d.y)) d.x else d.y) * 40f).coerceAtLeast(0f)
                    else -> {
                        // The limit is the height of all lanes minus the visible lane area, or 0
                        // when every lane fits; for example, 10 lanes of 88 px in a 600 px canvas
                        // with a 48 px ruler allow 880 − 552 = 328 px.
                        val maxY = (st.project.tracks.size * lane - (h[0] - ruler)).coerceAtLeast(0f)
                        st.scrollY = (st.scrollY + d.y * 40f).coerceIn(0f, maxY)
                    }
                }
                // Consuming the change keeps enclosing scroll containers from also handling this
                // wheel event.
                e.changes.first().consume()
            }
            .pointerInput(st, ruler, lane, block = handler)
        ) {
            // Clips are edited in place, so the drawing follows the revision counter.
            st.rev
            // Saved here because the wheel handler runs outside the draw scope and has no size of
            // its own.
            h[0] = size.height
            drawTimeline(st, ruler, lane, tm, peaks)
        }
        secMenu.value?.let { (bar, pos) ->
            val at = st.project.sections.firstOrNull { abs(it.bar - bar) < 1e-6 }
            Box(Modifier.offset { IntOffset(pos.x.roundToInt(), pos.y.roundToInt()) }) {
                // Dismissing only closes the menu and leaves the project unchanged.
                DropdownMenu(expanded = true, onDismissRequest = { secMenu.value = null }) {
                    // One item per section kind; each closes the menu first, then sets that kind
                    // at the bar as an undoable change labelled with the translated kind name.
                    SectionKind.entries.forEach { k ->
                        DropdownMenuItem(text = { Text(td(k.label)) }, onClick = {
                            secMenu.value = null
                            st.change(td(k.label)) { MusicOps.setSection(it, bar, k) }
                        })
                    }
                    if (at != null) DropdownMenuItem(text = { Text(td("Bölümü kaldır")) }, onClick = {
                        secMenu.value = null
                        st.change(td("Bölümü kaldır")) { MusicOps.deleteSection(it, bar) }
                    })
                }
            }
        }
    }
}

private fun DrawScope.drawTimeline(
    st: MusicEditorState, ruler: Float, lane: Float, tm: TextMeasurer, peaks: Map<String, FloatArray>,
) {
    val p = st.project
    val w = size.width; val h = size.height
    val z = st.zoom; val sx = st.scrollX; val sy = st.scrollY
    // Bars to pixels; for example, at zoom 80 and scrollX 160, bar 3 maps to 240 − 160 = 80 px.
    fun xOf(bar: Double) = (bar * z - sx).toFloat()
    // Lanes and their clips.
    p.tracks.forEachIndexed { i, t ->
        val top = ruler + i * lane - sy
        // Only lanes wholly above the ruler or below the bottom are skipped; a lane partly under
        // the ruler is still drawn and is then covered by the ruler painted later.
        if (top + lane < ruler || top > h) return@forEachIndexed
        drawRect(if (i % 2 == 0) MusicUi.laneA else MusicUi.laneB, Offset(0f, top), Size(w, lane))
        if (st.selTrack == t.id) drawRect(MusicUi.sel.copy(alpha = 0.06f), Offset(0f, top), Size(w, lane))
        val col = MusicUi.c(t.color)
        t.clips.forEach { c ->
            val x0 = xOf(c.startSecAt(p) / p.barSec); val x1 = xOf(c.endSecAt(p) / p.barSec)
            if (x1 < 0f || x0 > w) return@forEach
            // The box is inset 3 px top and bottom, and its content starts 14 px lower, leaving a
            // strip for the name.
            val y = top + 3f; val ch = lane - 6f
            drawRoundRect(col.copy(alpha = if (c.mute) 0.12f else 0.28f), Offset(x0, y), Size(x1 - x0, ch), CornerRadius(5f))
            // Until a clip's peaks have loaded, or if they are empty, an audio clip shows only its
            // box and outline.
            if (c.kind == ClipKind.NOTES) drawNotesMini(p, c, x0, x1, y + 14f, ch - 16f, col, sx, z)
            else peaks[c.file]?.takeIf { it.isNotEmpty() }?.let { pk -> drawPeaks(p, c, pk, x0, x1, y + 14f, ch - 16f, col, z) }
            val sel = st.selClip == c.id
            drawRoundRect(if (sel) MusicUi.ink else col, Offset(x0, y), Size(x1 - x0, ch), CornerRadius(5f),
                style = Stroke(if (sel) 2f else 1f))
            // An unnamed clip shows its track's name; the text width is kept at 1 px or more so a
            // very narrow clip still passes a positive size.
            drawText(tm, c.name.ifBlank { t.name }, Offset(x0 + 4f, y + 1f),
                TextStyle(MusicUi.ink, 10.sp, fontWeight = FontWeight.Bold), maxLines = 1,
                size = Size((x1 - x0 - 6f).coerceAtLeast(1f), 14f))
        }
    }
    // Bar lines over the lanes.
    val firstBar = floor(sx / z).toInt().coerceAtLeast(0)
    // One past the right edge, so a partly visible bar still gets its line; for example, scrollX
    // 250, zoom 100 and width 800 give bars 2 to 11.
    val lastBar = ((sx + w) / z).toInt() + 1
    for (b in firstBar..lastBar) drawLine(MusicUi.ink.copy(alpha = 0.08f), Offset(xOf(b.toDouble()), ruler), Offset(xOf(b.toDouble()), h), 1f)
    // Ruler: loop region, bar numbers, section flags.
    drawRect(MusicUi.panel, Offset.Zero, Size(w, ruler))
    if (p.loopOn) drawRect(MusicUi.sel.copy(alpha = 0.18f), Offset(xOf(p.loopStartBar), 0f),
        Size(xOf(p.loopEndBar) - xOf(p.loopStartBar), ruler))
    for (b in firstBar..lastBar) {
        val x = xOf(b.toDouble())
        drawLine(MusicUi.line, Offset(x, ruler * 0.55f), Offset(x, ruler), 1f)
        // Bar numbers start at 1, while the tick covers the lower 45% of the ruler.
        drawText(tm, "${b + 1}", Offset(x + 3f, 2f), TextStyle(MusicUi.muted, 9.sp), maxLines = 1)
    }
    p.sections.forEach { s ->
        val x = xOf(s.bar)
        // Sections past the right edge are skipped; their line spans the full height, across the
        // lanes.
        if (x > w) return@forEach
        val sc = MusicUi.c(s.kind.color)
        drawLine(sc, Offset(x, 0f), Offset(x, h), 1.5f)
        drawText(tm, s.title, Offset(x + 3f, ruler * 0.45f), TextStyle(sc, 9.sp, fontWeight = FontWeight.Bold), maxLines = 1)
    }
    drawLine(MusicUi.line, Offset(0f, ruler), Offset(w, ruler), 1f)
    // Playhead.
    val px = xOf(st.playhead / p.barSec)
    // The playhead is in seconds, so it is divided by seconds per bar like the clips, and it is
    // drawn only inside the canvas.
    if (px in 0f..w) drawLine(MusicUi.head, Offset(px, 0f), Offset(px, h), 2f)
}

/** The waveform of an audio or loop clip from its [pk] peaks (one per [MusicSamples.PEAK_STEP] frames at 48 kHz). */
private fun DrawScope.drawPeaks(
    p: MusicProject, c: MClip, pk: FloatArray, x0: Float, x1: Float, top: Float, hh: Float,
    col: Color, z: Float,
) {
    // Lanes with less than 4 px of waveform area draw no waveform at all.
    if (hh < 4f) return
    // Peaks per second of audio, since each peak covers PEAK_STEP frames at 48 kHz.
    val perSec = 48000.0 / MusicSamples.PEAK_STEP
    val mid = top + hh / 2f
    var x = maxOf(x0, 0f)
    // Only the visible part of the clip is walked, with one vertical line every 2 px.
    val end = minOf(x1, size.width)
    while (x < end) {
        val inBars = (x - x0) / z.toDouble()
        val idx = if (c.barBased) {
            // A loop repeats its file every loopBars bars.
            val lb = c.loopBars.coerceAtLeast(1e-6)
            (((inBars + c.offsetBars) % lb) / lb * pk.size).toInt()
        } else ((inBars * p.barSec + c.offsetSec) * perSec).toInt()
        // An index outside the array draws a flat line; each peak is scaled to half the height and
        // mirrored around the middle.
        val v = pk.getOrElse(idx) { 0f } * hh / 2f
        drawLine(col, Offset(x, mid - v), Offset(x, mid + v), 1f)
        x += 2f
    }
}
