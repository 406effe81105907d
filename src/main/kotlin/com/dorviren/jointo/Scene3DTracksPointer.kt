/*
 * Turns presses and drags on the timeline's actor rows into selection, seeking and clip edits.
 * Each press maps its y to an actor row and its x to a time. A secondary press on a clip fills
 * menuState. A press in the label column only selects the actor. A press on a clip starts a move,
 * or a resize near its end. Anywhere else seeks. The inner loop follows that pointer until it
 * lifts, computing each edit from the clip's values at the press.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize

import com.dorviren.jointo.scene3d.ActorModel
import com.dorviren.jointo.scene3d.ClipModel
import com.dorviren.jointo.scene3d.SceneModel

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

// ----- Pointer logic for the track rows: a press selects, seeks or starts a clip drag; the following moves follow it -----
suspend fun AwaitPointerEventScope.handleTrackPointer(
    stS: State<EditorState>, rowH: Dp, m: SceneModel,
    labelW: Float, density: Float, span: Float,
    sizeState: MutableState<IntSize>,
    menuState: MutableState<Pair<Offset, Pair<ActorModel, ClipModel>>?>,
) {
    // wait for presses forever; each press is followed until its pointer is lifted or gone
    var dragClip: ClipDrag? = null
    while (true) {
        val ev = awaitPointerEvent()
        if (ev.type != PointerEventType.Press) continue
        val c = ev.changes.first()
        val st = stS.value
        val row = (c.position.y / rowH.toPx()).toInt()
        // Maps x to seconds, clamped to 0..span; the track width excludes the label column and an
        // 8dp margin.
        fun tAt(x: Float): Float {
            val trackW = sizeState.value.width - labelW - 8f * density
            return max(0f, min(span, ((x - labelW) / trackW) * span))
        }
        // Inverse of tAt, unclamped, used for hit-testing clip bounds.
        fun xAt(t: Float): Float {
            val trackW = sizeState.value.width - labelW - 8f * density
            return labelW + (t / span) * trackW
        }
        val actor = m.actors.getOrNull(row)
        // clip under pointer?
        val hit: ClipModel? = actor?.clips?.lastOrNull { cl -> c.position.x >= xAt(cl.start) && c.position.x <= xAt(cl.end) }
        if (ev.buttons.isSecondaryPressed) {
            if (actor != null && hit != null) menuState.value = c.position to (actor to hit)
            c.consume(); continue
        }
        // Label clicks select without consuming and start no drag.
        if (c.position.x < labelW) { if (actor != null) { st.s3.selected = actor.id; st.bump() }; continue }
        dragClip = null
        if (actor != null && hit != null) {
            st.s3.selected = actor.id; st.s3.selClip = hit.id
            // Within 7dp of the clip's end the drag resizes instead of moving.
            val edge = abs(c.position.x - xAt(hit.end)) < 7f * density
            dragClip = ClipDrag(actor, hit, edge, c.position.x, hit.start, hit.duration)
        } else st.seek(st.project.frameAt(tAt(c.position.x) + 0.0001f))
        c.consume()
        var undoSaved = false
        while (true) {
            val e2 = awaitPointerEvent()
            val c2 = e2.changes.firstOrNull { it.id == c.id }
            // The gesture ends when this pointer is lifted or no longer reported.
            if (c2 == null || !c2.pressed) break
            val dc = dragClip
            if (dc == null) { st.seek(st.project.frameAt(tAt(c2.position.x) + 0.0001f)) }
            else {
                val dxPx = c2.position.x - c.position.x
                val trackW = sizeState.value.width - labelW - 8f * density
                // Pixel offset becomes seconds, e.g. 60px on a 600px track with span 10 gives 1s.
                val dt = dxPx / trackW * span
                // One undo snapshot per drag, taken only once the pointer moves past 3dp; smaller
                // jitters edit nothing.
                if (!undoSaved && abs(c2.position.x - dc.x0) > 3f * density) { st.s3Begin(); undoSaved = true }
                if (undoSaved) {
                    val step = 1f / st.project.fps
                    st.s3Edit(false) {
                        // Snaps to whole frames, e.g. fps 24, dur0 1.0, dt 0.1 gives 26 frames,
                        // about 1.083s.
                        if (dc.edge) dc.clip.duration = ((dc.dur0 + dt) / step).roundToInt() * step.coerceAtLeast(0.01f)
                        else dc.clip.start = ((dc.start0 + dt).coerceAtLeast(0f) / step).roundToInt() * step
                        // Clips never get shorter than 0.2 seconds.
                        dc.clip.duration = dc.clip.duration.coerceAtLeast(0.2f)
                        dc.actor.clips.sortBy { it.start }
                    }
                    c2.consume()
                }
            }
        }
    }
}
