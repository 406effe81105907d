package com.dorviren.jointo

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import kotlin.math.abs
import kotlin.math.max

// ─── Pointer gesture on the frame row ───────────────────────────────────────

/**
 * Pointer gesture for the frame row: inserts frames, resizes holds, selects and reorders frames,
 * or draws a marquee, depending on the zone hit by the press and the modifier keys held.
 */
internal suspend fun AwaitPointerEventScope.framesGesture(
    state: EditorState,
    down: PointerInputChange,
    modifiers: PointerKeyboardModifiers,
    geoS: State<TlGeo>,
    drag: FrameDragUi,
    last: LastTap
) {
    val p = state.project
    val n = p.frames.size
    val geo = geoS.value
    // Clamped to at least 1 so a project with zero or negative fps still turns pixel travel into
    // non-zero units.
    val fps = max(p.fps, 1).toFloat()
    val starts = p.frameStarts()
    val dens = density
    val laneH = size.height.toFloat()
    val ctrl = modifiers.isCtrlPressed || modifiers.isMetaPressed
    val shift = modifiers.isShiftPressed
    val (zone, hit) = frameHitAt(p, geo, down.position, laneH, dens)
    // Consuming the press keeps enclosing gesture handlers from acting on it.
    down.consume() // claim the whole stream
    state.timelineFocus = true

    // Double-tap detection: same zone and target within 350 ms.
    val now = System.currentTimeMillis()
    // A double-tap needs the same zone and the same frame index. Every press is recorded below, so
    // a third quick tap pairs with the second unless last.t is zeroed.
    val isDbl = now - last.t < 350 && last.kind == zone && last.i == hit
    last.t = now; last.kind = zone; last.i = hit
    val downX = down.position.x

    when {
        // Zones 3 and 4 without Shift/Ctrl: a plain click inserts a frame at the hit position.
        (zone == 3 || zone == 4) && !shift && !ctrl -> {
            if (waitUp(down.id)) state.insertFrameAt(hit)
        }
        zone == 2 && !shift -> {
            // Hold badge: a horizontal drag resizes every selected pick whenever the grabbed one is
            // part of a multi-selection; a drag on any other badge resizes just that one.
            val picks = if (hit in state.frameSel && state.frameSel.size > 1) state.selectedFrames()
                        else listOf(hit)
            if (isDbl) { // double-tap the hold badge → reset the holds
                // Zeroing last.t stops the next tap from pairing with this one as another double.
                waitUp(down.id); last.t = 0; state.resetHolds(picks); return
            }
            val hd = HoldDrag(state, picks, hit)
            drag.lockPps = geo.pps; drag.active = true; drag.cancelled = false; drag.holdSet = picks; drag.holdAnchor = hit
            drag.cursor = TlCursor.RESIZE_H; drag.onCancel = { hd.cancel() }
            framesGestureBadge(drag, p, hd, hit, dens, geo, fps)
            try {
                while (true) {
                    val ev = awaitPointerEvent()
                    val ch = ev.changes.firstOrNull { it.id == down.id } ?: break
                    if (!ch.pressed) break
                    ch.consume()
                    if (!drag.cancelled) {
                        // Drive the drag from the raw pixel travel since the press.
                        val x = ch.position.x
                        // The total travel since the press is passed each time, not a per-event
                        // delta. For example, 50 px at pps 100 and fps 24 gives 12 units.
                        if (hd.dragBy((x - downX) / geo.pps * fps)) last.t = 0L // changed → can't be a double
                        framesGestureBadge(drag, p, hd, hit, dens, geo, fps)
                    }
                }
                // Commit only on a real release. The finally block still resets the drag UI on
                // cancel or coroutine cancellation.
                if (!drag.cancelled) hd.commit()
            } finally { framesGestureReset(drag) }
        }
        zone == 1 && !shift -> {
            // Double-tap (without Ctrl): select just this frame and give up the timeline focus.
            if (isDbl && !ctrl) {
                waitUp(down.id); last.t = 0
                state.clickFrame(hit, additive = false, keepSelection = false)
                state.timelineFocus = false; return
            }
            // Select an unselected frame on press (unless Ctrl). A frame already selected among
            // others keeps the selection so the group can be dragged; a click without a drag
            // narrows the selection to it on release.
            val wasSel = hit in state.frameSel && state.frameSel.size > 1
            if (!ctrl && !wasSel) state.clickFrame(hit, additive = false, keepSelection = false)

            // Grab-to-reorder: inactive until the pointer travels past the slop, then the
            // selection follows the cursor. Alt held during the drag duplicates instead of moving.
            var started = false; var dup = false
            var selIdx = emptyList<Int>(); var grabOffUnits = 0f
            val startX = downX
            // Travel of 4 dp or less stays a click.
            val slop = 4f * dens // drag-detect threshold
            var lastWin = Offset.Zero

            try {
                while (true) {
                    // Poll every 16ms so a held pointer near the edge keeps auto-scrolling even
                    // without move events.
                    val ev = withTimeoutOrNull(16) {
                        awaitPointerEvent()
                    }
                    // null = poll timeout (no input events).
                    val ch = ev?.changes?.firstOrNull { it.id == down.id }
                    if (ev == null) {
                        // No new input: keep auto-scrolling and refresh the preview from the last
                        // window position.
                        if (started && !drag.cancelled) {
                            if (drag.edgeScroll(lastWin.x, dens)) drag.laneCoords?.let { lc ->
                                if (lc.isAttached) lastWin = framesGestureUpdate(drag, lastWin, geo, fps, grabOffUnits, p, selIdx, dup, dens, laneH, down, lc.windowToLocal(lastWin))
                            }
                        }
                    } else if (ch == null || !ch.pressed) {
                        // Released: commit the previewed reorder, or finish the click.
                        if (!drag.cancelled) {
                        if (started) {
                            val r = drag.reorder
                            if (r != null) {
                                if (drag.overTrash) state.deleteFrames(r.idx)
                                else if (r.dup) state.duplicateFramesTo(r.slot, r.idx)
                                else state.moveFrames(gapForSlot(r.slot, r.idx, n), r.idx)
                            }
                        } else if (ctrl) {
                            // Ctrl/Cmd released without a drag → toggle this frame in the multi-selection.
                            state.clickFrame(hit, additive = true, keepSelection = false)
                        } else if (wasSel) {
                            // Plain click (no drag) on an already-selected frame → narrow to just it.
                            state.clickFrame(hit, additive = false, keepSelection = false)
                        }
                        }
                        break
                    } else {
                        ch.consume()
                        if (!drag.cancelled) {
                        val pos = ch.position
                        if (!started && abs(pos.x - startX) > slop) {
                            started = true
                            // With Ctrl held the press skipped selecting, so an unselected frame
                            // becomes the sole selection when the drag starts.
                            if (hit !in state.frameSel) state.clickFrame(hit, additive = false, keepSelection = false)
                            selIdx = state.selectedFrames() // snapshot — stable while dragging
                            // Grab point in units from the dragged selection's left edge.
                            val leadUnits = selIdx.filter { it < hit }.sumOf { p.frames[it].hold }
                            // Units from the selection's left edge to the grab point. For example,
                            // if selection [2, 5] is grabbed in frame 5, frame 2 holds 3 units,
                            // and the press is 30 px into frame 5 at pps 120 and fps 12, then 3 +
                            // 3 = 6.
                            grabOffUnits = leadUnits + (startX - framesGestureXu(geo, fps, starts[hit])) / geo.pps * fps
                            drag.lockPps = geo.pps // lock the zoom while dragging
                            drag.active = true; drag.cancelled = false
                            drag.cursor = TlCursor.GRABBING; drag.hoverPos = null
                        }
                        if (started) {
                            // Alt on the current event selects duplicate instead of move.
                            dup = ev?.keyboardModifiers?.isAltPressed ?: false
                            lastWin = framesGestureUpdate(drag, lastWin, geo, fps, grabOffUnits, p, selIdx, dup, dens, laneH, down, pos)
                        }
                        }
                    }
                }
            } finally {
                // The end time is stamped only when a reorder preview existed, including when the
                // drag was cancelled.
                if (drag.reorder != null) drag.endedAt = System.nanoTime()
                framesGestureReset(drag)
            }
        }
        else -> {
            // Marquee selection across the frames
            val snapshot = state.frameSel
            // Ctrl or Shift adds the marquee to the existing selection; otherwise it replaces it.
            val base = if (ctrl || shift) state.frameSel else emptySet<Int>()
            if (zone == 1 || zone == 2) state.clickFrame(hit, additive = ctrl, keepSelection = true)
            else if (!ctrl && !shift) state.clearFrameSel()
            var armed = false
            try {
            while (true) {
                val ch = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                if (!ch.pressed) break
                ch.consume()
                if (!drag.cancelled) {
                    val x = ch.position.x
                    if (!armed && abs(x - downX) > 4f * dens) {
                        armed = true; drag.active = true; drag.cancelled = false
                        // Cancelling restores the selection from before this press changed it.
                        drag.cursor = TlCursor.CROSS; drag.onCancel = { state.frameSel = snapshot }
                    }
                    if (armed) {
                        val lo = minOf(downX, x); val hi = maxOf(downX, x)
                        drag.marquee = lo to hi
                        // Frame i is caught when its span (starts[i], starts[i+1]) overlaps (lo,
                        // hi). Because the comparisons are strict, a marquee that only touches a
                        // frame's edge does not select it. starts must have n + 1 entries.
                        val sel = (0 until n).filter { i -> framesGestureXu(geo, fps, starts[i + 1]) > lo && framesGestureXu(geo, fps, starts[i]) < hi }
                        state.frameSel = base + sel
                    }
                }
            }
            } finally { framesGestureReset(drag) }
        }
    }
}

/**
 * Lay thumbnails across a frame cell. A held cell wider than one thumbnail is tiled from the left
 * edge, the tiles after the first marked as held; otherwise a single thumbnail is centered.
 */
fun placeThumbs(left: Float, right: Float, tw: Float, held: Boolean = true): List<ThumbPlacement> {
    val w = right - left
    // A non-positive thumbnail width returns nothing; the tiling loop below would otherwise never
    // reach the right edge.
    if (tw <= 0f) return emptyList()
    // The 0.5 px slack keeps a cell only a rounding error wider than one thumbnail as a single
    // centred thumbnail instead of a first tile plus a sliver.
    if (!held || w <= tw + 0.5f) {
        return listOf(ThumbPlacement((left + right) / 2 - tw / 2, tw, false))
    }
    val out = ArrayList<ThumbPlacement>()
    out.add(ThumbPlacement(left, tw, false))
    var x = left + tw
    // The last tile may run past the right edge. For example, left 0, right 100 and tw 40 give
    // tiles at 0, 40 and 80, and the last one ends at 120.
    while (x < right) {
        out.add(ThumbPlacement(x, tw, true))
        x += tw
    }
    return out
}
