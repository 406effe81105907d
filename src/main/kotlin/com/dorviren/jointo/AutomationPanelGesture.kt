/*
 * Turns pointer presses on an automation grid into edits of one lane, the master lane when no
 * track is picked and otherwise that track's lane. A right press on a point deletes it as a single
 * undoable change. A left press drags the hit point, or adds a snapped point at the press and
 * drags that. Dragging runs between beginGesture and endGesture, with live() after each move.
 */
package com.dorviren.jointo

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.isSecondaryPressed

/** Stüdyo — otomasyon ızgarası: sol tık nokta ekle/taşı, sağ tık sil. */
internal fun automationPanelGesture(
    state: MusicEditorState,
    left: Float,
    target: MusicAuto.Target,
): PointerInputEventHandler = PointerInputEventHandler { awaitEachGesture {
    // awaitFirstDown answers only the primary mouse button; a right click must reach here too.
    while (!awaitPointerEvent().changes.all { it.changedToDown() }) Unit
    val down = currentEvent.changes[0]
    val right = currentEvent.buttons.isSecondaryPressed
    val lane = if (state.autoTrack == null) state.project.masterAuto.firstOrNull { it.target == target.key }
        else state.project.track(state.autoTrack!!)?.auto?.firstOrNull { it.target == target.key }
    // A point counts as hit when it lies within 8 px across and 10 px vertically of the press, and
    // the first such point wins; -1 means none or no lane.
    val hitIdx = lane?.points?.indexOfFirst { pt ->
        kotlin.math.abs(barToX(left, state, pt.bar) - down.position.x) < 8f &&
            kotlin.math.abs((target.max - pt.v) / (target.max - target.min) * size.height - down.position.y) < 10f
    } ?: -1
    if (down.position.x < left) return@awaitEachGesture
    if (right) {
        if (hitIdx >= 0) state.change(td("Otomasyonu sil")) { p ->
            MusicOps.autoLane(p, state.autoTrack, target.key, false)!!.points.removeAt(hitIdx)
        }
        return@awaitEachGesture
    }
    // Sol basış: var olan noktayı taşı, yoksa yeni nokta ekle.
    state.beginGesture()
    val l = MusicOps.autoLane(state.project, state.autoTrack, target.key)!!
    var point: MAutoPoint
    // The point object is kept rather than its index, because sort() may reorder the list while
    // dragging.
    if (hitIdx >= 0) point = l.points[hitIdx] else {
        point = MAutoPoint(MusicOps.snapBars(barAt(left, state, down.position.x), state.snapDiv),
            valueAtY(target, size.height, down.position.y))
        l.points.add(point); l.sort()
    }
    state.live()
    while (true) {
        val e = awaitPointerEvent()
        // The drag ends when the pressing pointer vanishes or is released.
        val ch = e.changes.firstOrNull { it.id == down.id } ?: break
        if (!ch.pressed) break
        ch.consume()
        point.bar = MusicOps.snapBars(barAt(left, state, ch.position.x), state.snapDiv)
        point.v = valueAtY(target, size.height, ch.position.y)
        l.sort(); state.live()
    }
    state.endGesture(td("Otomasyon"))
} }

/**
 * Example: with min 0, max 1, height 100 and y 25, the value is 0.75; y 0 gives the max.
 */
private fun valueAtY(target: MusicAuto.Target, height: Int, y: Float): Float =
    (target.max - y / height * (target.max - target.min)).coerceIn(target.min, target.max)

/**
 * Example: with left 40, zoom 20, scrollX 10 and bar 2, x is 70.
 */
private fun barToX(left: Float, state: MusicEditorState, bar: Double): Float =
    (left + bar * state.zoom - state.scrollX).toFloat()

/** The inverse of [barToX]: the bar under screen x, never before bar 0. */
private fun barAt(left: Float, state: MusicEditorState, x: Float): Double =
    ((x - left + state.scrollX) / state.zoom).toDouble().coerceAtLeast(0.0)
