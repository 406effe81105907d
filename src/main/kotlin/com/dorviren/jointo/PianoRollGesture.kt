/*
 * Turns each press on a piano-roll clip into one action: a pitch preview on the key strip,
 * deleting a note on right click, or adding, moving or resizing notes, or a Shift-drag band
 * selection. The mode is fixed at the press from the noteAt hit test and the modifier keys. The
 * drag loop then rewrites the live notes from a copy taken after the press, so each frame applies
 * the total offset from the press rather than adding up steps. Edits between beginGesture and
 * endGesture form one undo step. After release the notes are sorted and the selection is re-mapped
 * by note value.
 */
package com.dorviren.jointo

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

/** Piyano rulosunun fare jestleri: NOTA EKLEME = bir TIK (sürüklenirse uzunluğu
 *  ayarlanır) · MOVE · RESIZE · BAND · sağ tık sil. */
internal suspend fun PointerInputScope.pianoRollGesture(
    st: MusicEditorState, c: MClip, kw: Float, t: MTrack, row: Float,
    band: MutableState<Pair<Offset, Offset>?>,
) {
    // Each pass of this block handles one whole press, from first down to release.
    awaitEachGesture {
        // awaitFirstDown answers only the primary mouse button; a right click must reach here too.
        while (!awaitPointerEvent().changes.all { it.changedToDown() }) Unit
        val down = currentEvent.changes[0]
        val dMod = currentEvent
        val down0 = down.position
        val p = st.project
        // If the clip is no longer in the project, the press is ignored.
        val cc = p.clip(c.id)?.second ?: return@awaitEachGesture

        // Klavye şeridine basış: yalnızca önizleme çal.
        if (down0.x < kw) {
            if (st.selTrack != null) MusicPlayer.audition(t.id, pitchAt(st, row, down0.y))
            return@awaitEachGesture
        }
        val rightM = dMod.buttons.isSecondaryPressed
        val hit = noteAt(c, kw, st, row, down0)

        if (rightM) {
            if (hit != null) {
                st.change(td("Notayı sil")) { MusicOps.deleteNotes(it, c.id, NoteSel(listOf(hit))) }
                st.selNotes = emptySet()
            }
            return@awaitEachGesture
        }
        val shiftM = dMod.keyboardModifiers.isShiftPressed

        // Sürükleme kipini basış anında belirle.
        var mode: RollDrag? = null; var target: Int? = hit
        if (hit != null) {
            val n = cc.notes[hit]
            val x2 = kw + n.end * st.rollZoom - st.rollScrollX
            // A press within 7 px of the note's right edge resizes it. For example, with the note
            // ending at x2 = 200, a press at 195 resizes and a press at 192 moves.
            mode = if (down0.x > x2 - 7f) RollDrag.RESIZE else RollDrag.MOVE
            // A plain press on an unselected note replaces the selection, and Shift adds to it.
            // Pressing an already selected note keeps the whole selection so the group drags
            // together.
            if (hit !in st.selNotes) st.selNotes = if (shiftM) st.selNotes + hit else setOf(hit)
            MusicPlayer.audition(t.id, n.pitch, n.vel, 160)
        } else if (shiftM) {
            mode = RollDrag.BAND
            band.value = down0 to down0
        } else {
            // TIK = NOTA EKLE.
            val q0 = floor(qAt(kw, st, down0.x) / st.grid) * st.grid
            val pitch0 = MusicOps.lockPitch(p, t, pitchAt(st, row, down0.y))
            // The gesture opens before the insert, so adding the note and any length drag that
            // follows become one step.
            st.beginGesture()
            val added = MusicOps.addNotes(
                p, c.id,
                listOf(MNote(pitch0, q0.coerceAtLeast(0.0), st.grid, 0.8f)),
            )
            // The new note's index is looked up in the clip after addNotes, and it becomes the
            // only selection and the drag target.
            val newIdx = p.clip(c.id)!!.second.notes.indexOf(added.first())
            target = newIdx
            st.selNotes = setOf(newIdx)
            mode = RollDrag.ADD
            MusicPlayer.audition(t.id, pitch0, 0.8f, 160)
            st.live()
        }

        // Press-time copies of every note, indexed like selSnap, are the fixed base that each
        // frame's offset is applied to.
        val orig = st.project.clip(c.id)!!.second.notes.map { it.copy() }
        val selSnap = st.selNotes
        var started = false

        do {
            val ev = awaitPointerEvent()
            val ch = ev.changes.firstOrNull { it.id == down.id } ?: break
            if (!ch.pressed) break
            val dx = ch.position.x - down0.x; val dy = ch.position.y - down0.y
            // Movement under 3 px on both axes is not yet a drag.
            if (!started && abs(dx) < 3f && abs(dy) < 3f) continue
            // ADD already opened its gesture at the press, and BAND changes only the selection, so
            // only MOVE and RESIZE open one here.
            if (!started) { started = true; if (mode != RollDrag.ADD && mode != RollDrag.BAND) st.beginGesture() }
            ch.consume()
            val cur = st.project.clip(c.id)?.second ?: break
            // Rounds the horizontal drag to the nearest grid step. At zoom 40 px per beat with
            // grid 0.25, dx = 27 gives 2.7 + 0.5, floored to 3, so 0.75 beats.
            val dq = floor((dx / st.rollZoom) / st.grid + 0.5) * st.grid
            when (mode) {
                RollDrag.MOVE -> {
                    // Dragging upward raises the pitch. For example, dy equal to -2.4 rows gives
                    // dp = +2.
                    val dp = -(dy / row).roundToInt()
                    for (i in selSnap) {
                        val o2 = orig.getOrNull(i) ?: continue
                        cur.notes.getOrNull(i)?.let { n ->
                            n.start = (o2.start + dq).coerceAtLeast(0.0)
                            // Perdeyi parçanın kilidine uydur.
                            n.pitch = MusicOps.lockPitch(st.project, t, (o2.pitch + dp).coerceIn(0, 127))
                        }
                    }
                }
                // The length changes by the same snapped dq but never drops below half a grid
                // step.
                RollDrag.RESIZE, RollDrag.ADD -> for (i in selSnap) orig.getOrNull(i)?.let { o2 ->
                    cur.notes.getOrNull(i)?.let { n -> n.len = (o2.len + dq).coerceAtLeast(st.grid / 2) }
                }
                RollDrag.BAND -> {
                    band.value = down0 to ch.position
                    val q0 = minOf(qAt(kw, st, down0.x), qAt(kw, st, ch.position.x))
                    val q1 = maxOf(qAt(kw, st, down0.x), qAt(kw, st, ch.position.x))
                    val p0 = minOf(pitchAt(st, row, down0.y), pitchAt(st, row, ch.position.y))
                    val p1 = maxOf(pitchAt(st, row, down0.y), pitchAt(st, row, ch.position.y))
                    // Selects each note whose pitch is in the band's row range and whose span
                    // overlaps the band's beat range.
                    st.selNotes = cur.notes.indices.filter {
                        val n = cur.notes[it]; n.pitch in p0..p1 && n.end > q0 && n.start < q1
                    }.toSet()
                }
                else -> {}
            }
            st.live()
        } while (true)
        // Clears the band rectangle whatever the mode was.
        band.value = null
        when {
            // ADD always closes its gesture, even without a drag, because it was opened at the
            // press.
            mode == RollDrag.ADD -> st.endGesture(td("Nota ekle"))
            started && mode == RollDrag.MOVE -> st.endGesture(td("Notaları taşı"))
            started && mode == RollDrag.RESIZE -> st.endGesture(td("Nota uzunluğu"))
            // Sürüklenmeden tıklanan nota: yalnızca onu seç.
            !started && mode == RollDrag.MOVE && !shiftM -> st.selNotes = setOfNotNull(target)
        }
        // Sıralamadan sonra seçimi aynı notalara göre yeniden kur.
        st.project.clip(c.id)?.second?.let { refreshed ->
            val refSet = st.selNotes.mapNotNull { idx -> refreshed.notes.getOrNull(idx) }.toSet()
            // Sorting can change indices, so the selection was captured as note values before the
            // sort and is matched again after it.
            MusicNotes.sort(refreshed.notes)
            st.selNotes = refreshed.notes.indices.filter { refreshed.notes[it] in refSet }.toSet()
        }
    }
}

/** Beat under screen x: x is measured from the key strip [kw], through the roll's zoom and scroll. */
private fun qAt(kw: Float, st: MusicEditorState, x: Float): Double =
    ((x - kw + st.rollScrollX) / st.rollZoom).toDouble()

/** Pitch of the row under screen y: row r from the top shows pitch 127 - r. */
private fun pitchAt(st: MusicEditorState, row: Float, y: Float): Int =
    (127 - floor(((y + st.rollTop) / row).toDouble())).toInt().coerceIn(0, 127)

/** Index of the topmost note of [c] under [pos], or null if none; later notes win where they overlap. */
private fun noteAt(c: MClip, kw: Float, st: MusicEditorState, row: Float, pos: Offset): Int? {
    val q = qAt(kw, st, pos.x)
    val pitch = pitchAt(st, row, pos.y)
    return c.notes.indices.lastOrNull { i ->
        val n = c.notes[i]
        // Both ends are inclusive, with a 1e-9 margin so a press exactly on a note edge still hits
        // despite floating-point rounding.
        n.pitch == pitch && q >= n.start - 1e-9 && q <= n.end + 1e-9
    }
}
