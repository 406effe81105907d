/*
 * Chooses the mouse cursor for a timeline lane at horizontal pixel x. laneCursorAt finds the
 * lane's item in the editor state by lane kind. Block-style lanes pass that item's start and end
 * times to clipAt, which turns them into pixels and maps clipHit's result to a cursor. Key lanes
 * ask the supplied nearest-key lookup instead. A missing item or an unlisted kind gives the
 * default cursor.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.math.max
import kotlin.math.min

internal fun laneCursorAt(geoS: State<TlGeo>, laneS: State<Lane>, state: EditorState,
    keyNearS: State<(Lane, Float) -> Pair<Track, Key>?>, ui: FrameDragUi, spanS: State<Float>, x: Float): TlCursor {
    val geo = geoS.value
    return when (val k = laneS.value.kind) {
        is LaneKind.Fx -> state.fx(k.id)?.let { e ->
            clipAt(geo, ui, spanS, x, e.start, e.end) } ?: TlCursor.DEFAULT
        is LaneKind.LightL -> state.light(k.id)?.let { l ->
            clipAt(geo, ui, spanS, x, l.start, l.end) } ?: TlCursor.DEFAULT
        is LaneKind.Follow -> state.project.camFollow.getOrNull(k.i)?.let { f ->
            clipAt(geo, ui, spanS, x, f.st, f.en) } ?: TlCursor.DEFAULT
        is LaneKind.PathL -> state.pathById(k.id)?.let { m ->
            state.pathBlockTimes(m).let { clipAt(geo, ui, spanS, x, it[0], it[1]) } } ?: TlCursor.DEFAULT
        is LaneKind.Clip -> state.project.clips.getOrNull(k.i)?.let { c ->
            if (x in geo.x(c.start)..geo.x(c.start + max(c.duration, 0.1f))) TlCursor.GRAB else TlCursor.DEFAULT
        } ?: TlCursor.DEFAULT
        LaneKind.Camera, is LaneKind.LayerL, is LaneKind.Bone -> {
            // The cursor is HAND only when the lookup finds a key near x for the current lane.
            if (keyNearS.value(laneS.value, x) != null) TlCursor.HAND else TlCursor.DEFAULT
        }
        else -> TlCursor.DEFAULT
    }
}

/** Common cursor for an edit block (move body · resize edges), shared by Fx/Light/Follow/Path lanes. */
private fun clipAt(geo: TlGeo, ui: FrameDragUi, spanS: State<Float>, x: Float,
                   s0: Float, e0: Float): TlCursor {
    // A start before time 0 is clamped to the pixel for time 0.
    val x0 = geo.x(max(0f, s0))
    // The end is capped at the span and kept at least ten density pixels past x0; for example,
    // with density 2, x0 100 and the end at 104, x1 becomes 120.
    val x1 = max(x0 + 10f * ui.density, geo.x(min(e0, spanS.value)))
    return when (clipHit(x, x0, x1, ui.density)) {
        0 -> TlCursor.GRAB
        1, 2 -> TlCursor.RESIZE_H
        else -> TlCursor.DEFAULT
    }
}

/** Stores the lane's layout coordinates; frame lanes also hand them to the drag UI. */
private fun setCoordinates(isFrames: Boolean, ui: FrameDragUi,
                           coords: MutableState<LayoutCoordinates?>, c: LayoutCoordinates) {
    coords.value = c
    if (isFrames) {
        ui.laneCoords = c
    }
}
