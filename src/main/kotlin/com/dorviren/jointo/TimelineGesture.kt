/*
 * Runs one pointer gesture on the timeline: it waits for a press, then picks a drag mode from
 * where the press landed (the ruler, a clip found by hitTest, or an empty lane), and follows that
 * pointer until it is released. Clip move, resize and trim, loop selection and seeking are written
 * to the project on every move event, and st.live() follows each one. Clip edits and loop drags
 * are wrapped in a beginGesture/endGesture pair, with begin called once the drag starts and end
 * called on release. lastDown carries the previous press time across gestures so that double
 * clicks can be detected.
 */
package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.isSecondaryPressed
import kotlin.math.floor

internal suspend fun AwaitPointerEventScope.timelineGesture(
    st: MusicEditorState, lastDown: LongArray,
    ruler: Float, lane: Float,
    secMenu: androidx.compose.runtime.MutableState<Pair<Double, Offset>?>,
) {
    // awaitFirstDown answers only the primary mouse button; a right click must reach here too.
    while (!awaitPointerEvent().changes.all { it.changedToDown() }) Unit
    // The first change is taken as the gesture's pointer, and the loop below follows it by its id.
    val down = currentEvent.changes[0]
    val p = st.project
    val pos = down.position
    val now = System.currentTimeMillis()
    // A press counts as a double click when it comes within 320 ms of the previous press of any
    // gesture.
    val isDouble = now - lastDown[0] < 320
    lastDown[0] = now
    // Maps a screen x to a bar position and clamps negative results to zero; for example x=100,
    // scrollX=300, zoom=40 gives 10.0.
    val barAt: (Float) -> Double = { x -> ((x + st.scrollX) / st.zoom).toDouble().coerceAtLeast(0.0) }

    if (pos.y < ruler && currentEvent.buttons.isSecondaryPressed) {
        // cetvele sağ tık → menü
        val sec = floor(((pos.x + st.scrollX) / st.zoom).toDouble())
        secMenu.value = sec to pos
        return
    }

    val hit = hitTest(st, pos, ruler, lane)
    var mode = Drag.NONE
    var orig: MClip? = null
    val div = st.snapDiv

    if (pos.y < ruler) {
        mode = Drag.RULER
    } else if (hit != null) {
        mode = hit.second
        // The copy keeps the clip as it was at the press, so each drag step is computed from that
        // fixed start and does not build on the previous step.
        orig = hit.first.second.copy()
        st.selClip = hit.first.second.id
        st.selTrack = hit.first.first.id
        if (hit.first.second.kind == ClipKind.NOTES) st.rollClip = hit.first.second.id
        if (st.tab == "pads" || st.tab == "mixer") st.tab = if (hit.first.second.kind == ClipKind.NOTES) "notes" else "clip"
        // çift tık → klip editörü sekmesi
        if (isDouble) st.tab = if (hit.first.second.kind == ClipKind.NOTES) "notes" else "clip"
    } else {
        // boş alan: izi seç; çift tık + enstrüman → nota klibi
        val ti = ((pos.y - ruler + st.scrollY) / lane).toInt()
        st.project.tracks.getOrNull(ti)?.let { t -> st.selTrack = t.id }
        st.selClip = null
        mode = Drag.SEEK
        val tr = st.project.tracks.getOrNull(ti)
        if (isDouble && tr != null && tr.isInstrument) {
            val bar = MusicOps.floorBars(barAt(pos.x), 1)
            val c = st.change(td("Nota klibi")) {
                MusicOps.addNotesClip(it, tr.id, bar, if (MusicInstrumentSpec.isDrums(tr.instrument)) 1.0 else 2.0)
            }
            st.selClip = c.id
            st.rollClip = c.id
            st.tab = "notes"
            st.message = td("Nota klibi")
            // The clip was just created, so the rest of this press neither seeks nor drags.
            mode = Drag.NONE
        }
    }

    val startX = pos.x
    val startBar = barAt(pos.x)
    var started = false

    while (true) {
        val ev = awaitPointerEvent()
        val change = ev.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        // The pointer must move 3 px on either axis before a drag starts; until then no change is
        // consumed.
        if (!started && (Math.abs(change.position.x - startX) >= 3f ||
                    Math.abs(change.position.y - pos.y) >= 3f)
        ) {
            started = true
            if (mode == Drag.MOVE || mode == Drag.LEFT || mode == Drag.RIGHT) st.beginGesture()
            if (mode == Drag.RULER) {
                // Dragging on the ruler becomes a loop selection.
                mode = Drag.LOOP
                st.beginGesture()
            }
        }
        if (!started) continue
        change.consume()

        val o = orig
        val px = change.position.x
        // Drag distance in bars; for example 80 px at zoom 40 is 2.0 bars.
        val db = (px - startX) / st.zoom
        val pp = st.project

        when (mode) {
            Drag.MOVE -> if (o != null) {
                val rawT = ((change.position.y - ruler + st.scrollY) / lane).toInt()
                    .coerceIn(0, pp.tracks.size - 1)
                val targetTrack = pp.tracks[rawT].id
                if (o.barBased) {
                    // A zero snap division is passed on as zero, and any other value is raised to
                    // at least 1.
                    val tb = MusicOps.snapBars(o.startBar + db, maxOf(div, if (div == 0) 0 else 1))
                    MusicOps.moveClip(pp, o.id, tb, targetTrack)
                } else {
                    // Time-based clips are converted to bars for snapping and then back to
                    // seconds.
                    val ts = MusicOps.snapBars(o.startSec / pp.barSec + db, div) * pp.barSec
                    MusicOps.moveClip(pp, o.id, ts, targetTrack)
                }
                st.selTrack = targetTrack
            }

            Drag.RIGHT -> if (o != null) {
                if (o.barBased) {
                    // The new right edge snaps to div, or to 16 when div is zero, and the length
                    // is measured from the unchanged start.
                    val edgeBar = MusicOps.snapBars(o.startBar + o.lengthBars + db, if (div == 0) 16 else div)
                    MusicOps.setLength(pp, o.id, edgeBar - o.startBar)
                } else {
                    val edgeBar = MusicOps.snapBars((o.startSec + o.lengthSec) / pp.barSec + db, div)
                    MusicOps.setLength(pp, o.id, edgeBar * pp.barSec - o.startSec)
                }
            }

            Drag.LEFT -> if (o != null) {
                // Yeniden uygulamadan önce orijinale geri dön
                pp.clip(o.id)?.second?.let {
                    it.startBar = o.startBar; it.lengthBars = o.lengthBars; it.offsetBars = o.offsetBars
                    it.startSec = o.startSec; it.lengthSec = o.lengthSec; it.offsetSec = o.offsetSec
                }
                if (o.barBased) {
                    MusicOps.trimStart(pp, o.id, MusicOps.snapBars(o.startBar + db, if (div == 0) 16 else div))
                } else {
                    MusicOps.trimStart(pp, o.id, MusicOps.snapBars(o.startSec / pp.barSec + db, div) * pp.barSec)
                }
            }

            Drag.LOOP -> {
                val a = MusicOps.snapBars(minOf(startBar, barAt(px)), maxOf(1, div))
                val b = MusicOps.snapBars(maxOf(startBar, barAt(px)), maxOf(1, div))
                // A zero-width selection leaves the previous loop as it was.
                if (b > a) {
                    pp.loopStartBar = a
                    pp.loopEndBar = b
                    pp.loopOn = true
                }
            }

            Drag.SEEK -> {
                // Seeking while dragging does not snap.
                val sec = barAt(px) * pp.barSec
                st.playhead = sec.toFloat()
                MusicPlayer.seek(sec)
            }

            else -> {}
        }
        st.live()
    }

    // bırakış
    if (!started && (mode == Drag.RULER || mode == Drag.SEEK)) {
        val sec = (if (mode == Drag.SEEK) MusicOps.snapBars(startBar, div) else startBar) * p.barSec
        st.playhead = sec.toFloat()
        MusicPlayer.seek(sec)
    } else if (started && mode == Drag.MOVE) {
        st.endGesture(td("Taşı"))
    } else if (started && mode == Drag.RIGHT) {
        st.endGesture(td("Uzat"))
    } else if (started && mode == Drag.LEFT) {
        st.endGesture(td("Kırp"))
    } else if (started && mode == Drag.LOOP) {
        st.endGesture(td("Döngü bölgesi"))
    }
}
