package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import kotlin.math.abs

// Applies the chosen arpeggio mode to the selected notes of the clip, using the grid as rate.
internal fun arpMenuApply(c: MClip, st: MusicEditorState, m: MusicTheory.ArpMode, p: MusicProject) {
    arpeggiateClip(p, c.id, st.selNotes, m, st.grid)
}

/* ================= Piano Roll (note editor) ================= */

@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun BoxWithConstraintsScope.PianoRollContent(
    c: MClip,
    st: MusicEditorState,
    t: MTrack,
    tm: TextMeasurer,
    band: MutableState<Pair<Offset, Offset>?>
) {
    val density = LocalDensity.current.density
    val row = 13f * density
    val kw = 54f * density
    val hPx = constraints.maxHeight.toFloat()
    LaunchedEffect(c.id) {
        // The full range is 128 pitch rows, so the top offset can go from 0 down to this; it is 0
        // when the view is taller than all rows.
        val maxTop = (128f * row - hPx).coerceAtLeast(0f)
        // A scroll the user made on this clip is kept while in range, so reopening the clip keeps it;
        // otherwise the clip's notes are centred.
        st.rollTop = st.rollTops[c.id] ?: -1f
        if (st.rollTop < 0f || st.rollTop > maxTop) {
            // Row index of each note's centre, e.g. pitch 60 sits at row 66.5.
            val ys = c.notes.map { 127f - (it.pitch + 0.5f) }
            // An empty clip puts row 60 at the top; otherwise the middle of the used pitch range
            // is centred.
            st.rollTop = (if (ys.isEmpty()) row * 60f else ((ys.min() + ys.max()) / 2f) * row - hPx / 2f).coerceIn(0f, maxTop)
        }
    }
    Canvas(Modifier.fillMaxSize()
        .onPointerEvent(PointerEventType.Scroll) { e ->
            val ch = e.changes.first()
            val d = ch.scrollDelta
            val mods = e.keyboardModifiers
            when {
                mods.isCtrlPressed || mods.isMetaPressed -> {
                    // Each notch scales the zoom by 12%, upward scrolling zooms in, and the result
                    // stays within 12 to 400.
                    st.rollZoom = (st.rollZoom * if (d.y < 0f) 1.12f else 1f / 1.12f).coerceIn(12f, 400f)
                }
                // X 비율이 지배적이면 가로 스크롤 (트랙패드/휠 좌우). 세로는 음역 위아래.
                mods.isShiftPressed || abs(d.x) > abs(d.y) -> {
                    // Whichever axis dominates drives the scroll at 40 px per unit, and it never
                    // goes left of 0.
                    st.rollScrollX = (st.rollScrollX + (if (abs(d.x) > abs(d.y)) d.x else d.y) * 40f).coerceAtLeast(0f)
                }
                else -> {
                    val maxTop = (128f * row - hPx).coerceAtLeast(0f)
                    st.rollTop = (st.rollTop + d.y * 40f).coerceIn(0f, maxTop)
                    st.rollTops[c.id] = st.rollTop
                }
            }
            // Consumed so an enclosing scroll container does not also react.
            ch.consume()
        }
        // Click adds a note (a drag sets its length), a drag moves or resizes, Shift+drag selects
        // a band, a right click deletes; keyed on the clip and track objects, which undo replaces.
        .pointerInput(c, t, kw, row) { pianoRollPointer(st, c, kw, t, row, band) }
    ) {
        // Notes are edited in place, so the drawing follows the revision counter.
        st.rev
        drawPianoRoll(st, c, row, kw, t, tm, band)
    }
}

// 시간축: x >= 건반폭 기준, (상태) zoom/scroll 선형 매핑. 픽셀↔시간 항상 일관.
private fun rollTimeAt(st: MusicEditorState, x: Float, kw: Float) = ((x - kw + st.rollScrollX) / st.rollZoom).toDouble()
private fun rollPitchAt(st: MusicEditorState, y: Float, row: Float) =
    (127 - kotlin.math.floor(((y + st.rollTop) / row).toDouble())).toInt().coerceIn(0, 127)

// Index of the topmost note under the given point, or null if none.
private fun CompactNoteHit(c: MClip, st: MusicEditorState, x: Float, y: Float, row: Float, kw: Float): Int? {
    val time = rollTimeAt(st, x, kw)
    val pitch = rollPitchAt(st, y, row)
    // Later notes win when several overlap the point.
    return c.notes.indices.lastOrNull { i ->
        val n = c.notes[i]
        // The 1e-9 slack lets a point exactly on a note edge still match despite rounding.
        n.pitch == pitch && time >= n.start - 1e-9 && time <= n.end + 1e-9
    }
}
