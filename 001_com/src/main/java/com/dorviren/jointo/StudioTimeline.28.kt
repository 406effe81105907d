package com.dorviren.jointo

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref

/**
 * Frame units are divided by fps to give seconds before mapping to x. For example, 48 units at 24
 * fps is 2 s.
 */
private fun frameHitAtX(geo: TlGeo, fps: Float, u: Int): Float = geo.x(u / fps)

private fun framesGestureXu(geo: TlGeo, fps: Float, u: Int): Float = geo.x(u / fps)

/** Clears every piece of drag state shown while a frame gesture runs. */
private fun framesGestureReset(drag: FrameDragUi) {
    drag.reorder = null
    drag.overTrash = false
    drag.marquee = null
    drag.badge = null
    drag.holdSet = emptyList()
    drag.holdAnchor = -1
    drag.lockPps = null
    drag.active = false
    drag.cancelled = false
    drag.onCancel = null
    drag.cursor = TlCursor.DEFAULT
}

/** Shows the hold badge at the end of frame [i], in window coordinates. */
private fun framesGestureBadge(drag: FrameDragUi, p: Project, hd: HoldDrag, i: Int, dens: Float, geo: TlGeo, fps: Float) {
    // With no attached lane coordinates, no badge is shown.
    val c = drag.laneCoords?.takeIf { it.isAttached } ?: return
    val starts = p.frameStarts()
    val text = holdBadge(hd.anchorHold, p.fps)
    // A frame's end is the next frame's start, so starts needs an entry at i + 1.
    drag.badge = Triple(text, c.localToWindow(Offset(framesGestureXu(geo, fps, starts[i + 1]), cellTop(dens))), false)
}

/** Follows the pointer while frames are dragged: trash hover and the reorder ghost with its slot. */
private fun framesGestureUpdate(
    drag: FrameDragUi, lastWin: Ref.LongRef, geo: TlGeo, fps: Float, grabUnits: Ref.FloatRef, p: Project,
    idx: Ref.ObjectRef<List<Int>>, dup: Ref.BooleanRef, dens: Float, h: Float, down: PointerInputChange, local: Offset,
) {
    val c = drag.laneCoords?.takeIf { it.isAttached } ?: return
    val win = c.localToWindow(local)
    lastWin.element = win.packedValue
    drag.pointerWin = win
    val trash = drag.trashWin?.contains(win) ?: false
    // overTrash is assigned only when it changes.
    if (trash != drag.overTrash) drag.overTrash = trash
    // Turns the pointer x into frame units and subtracts the grab offset, so the slot follows the
    // ghost's left edge rather than the finger. With padL 10, pps 100, fps 24, x 110 and grab 6,
    // that gives 24 − 6 = 18.
    val ghostLeftU = (local.x - geo.padL) / geo.pps * fps - grabUnits.element
    val slot = nearestSlot(ghostLeftU, remainingStarts(p, idx.element, dup.element))
    val ro = drag.reorder
    // The ghost is rebuilt only when the slot or the duplicate flag changes. Moves within the same
    // slot leave it as it is.
    if (ro == null || ro.slot != slot || ro.dup != dup.element) {
        val frames = idx.element.map { p.frames[it] }
        val totalU = frames.sumOf { it.hold }
        val natW = totalU / fps * geo.pps
        // The ghost width is kept between 28 and 360 dp whatever the frames' real length. At
        // density 2, a natural width of 10 px becomes 56 px.
        val gw = natW.coerceIn(28f * dens, 360f * dens)
        val ghH = cellHeight(h, dens)
        // Keep the grab point of an existing ghost so it stays under the finger.
        val grab = ro?.grab ?: Offset(
            grabUnits.element / totalU * gw,
            (down.position.y - cellTop(dens)).coerceIn(0f, ghH),
        )
        drag.reorder = ReorderUi(idx.element, frames, slot, dup.element, grab, gw, ghH)
    }
}

private fun drawFramesUx(geo: TlGeo, fps: Float, u: Float): Float = geo.x(u / fps)

@Composable
private fun menuItemIcon(danger: Boolean, icon: ImageVector) {
    Icon(icon, null, Modifier.size(17.dp), tint = if (danger) Danger else MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun menuItemLabel(danger: Boolean, text: String) {
    Text(text, color = if (danger) Danger else MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
}

/** Hold chips; a chip is on when every selected frame already has that hold. */
@Composable private fun menuItemsHolds(holds: List<Int>, state: EditorState, idx: List<Int>, close: () -> Unit) {
    // An index past the end counts as a mismatch and leaves the chip off. An empty selection turns
    // every chip on.
    holds.forEach { h -> JChip("$h×",
            idx.all { state.project.frames.getOrNull(it)?.hold == h }) { frameMenuItemsSetHold(state, h, idx, close) } }
}

/**
 * The menu closes before the action runs.
 */
private fun frameMenuItemsGo(close: () -> Unit, f: () -> Unit) { close(); f() }

private fun frameMenuItemsDuplicate   (state: EditorState, idx: List<Int>, close: () -> Unit) = frameMenuItemsGo(close) { state.duplicateFrames(idx) }

private fun frameMenuItemsCopy        (state: EditorState, idx: List<Int>, close: () -> Unit) = frameMenuItemsGo(close) { state.copyFrames(idx) }

private fun frameMenuItemsPaste       (state: EditorState, close: () -> Unit) = frameMenuItemsGo(close) { state.pasteFrames() }

private fun frameMenuItemsShiftLeft   (state: EditorState, idx: List<Int>, close: () -> Unit) = frameMenuItemsGo(close) { state.shiftFrames(-1, idx) }

private fun frameMenuItemsShiftRight  (state: EditorState, idx: List<Int>, close: () -> Unit) = frameMenuItemsGo(close) { state.shiftFrames(1, idx) }

/**
 * Seeks to the first selected frame before acting, so single-frame actions apply there.
 */
private fun frameMenuItemsOne(close: () -> Unit, state: EditorState, first: Int, f: () -> Unit) { close(); state.seek(first); f() }

private fun frameMenuItemsAddFrame    (state: EditorState, close: () -> Unit, first: Int) = frameMenuItemsOne(close, state, first) { state.addFrame() }

private fun frameMenuItemsInbetween1  (state: EditorState, close: () -> Unit, first: Int) = frameMenuItemsOne(close, state, first) { state.addInbetweens(1) }

private fun frameMenuItemsInbetween3  (state: EditorState, close: () -> Unit, first: Int) = frameMenuItemsOne(close, state, first) { state.addInbetweens(3) }

private fun frameMenuItemsInbetween5  (state: EditorState, close: () -> Unit, first: Int) = frameMenuItemsOne(close, state, first) { state.addInbetweens(5) }

private fun frameMenuItemsSmoothInbetween(state: EditorState, close: () -> Unit, first: Int) = frameMenuItemsOne(close, state, first) { state.addInbetweens(3, Ease.SMOOTH) }

private fun frameMenuItemsResetPose   (state: EditorState, close: () -> Unit, first: Int) = frameMenuItemsOne(close, state, first) { state.resetPose() }

private fun frameMenuItemsResetAllPoses(state: EditorState, close: () -> Unit, first: Int) = frameMenuItemsOne(close, state, first) { state.resetAllPoses() }

private fun frameMenuItemsCopyPose    (state: EditorState, close: () -> Unit, first: Int) = frameMenuItemsOne(close, state, first) { state.copyPose() }

private fun frameMenuItemsPasteKeys   (state: EditorState, close: () -> Unit, first: Int) = frameMenuItemsOne(close, state, first) { state.pasteKeys() }

private fun frameMenuItemsSetHold(state: EditorState, h: Int, idx: List<Int>, close: () -> Unit) = frameMenuItemsGo(close) { state.setHoldFrames(h, idx) }

private fun frameMenuItemsLoop        (state: EditorState, idx: List<Int>, close: () -> Unit) = frameMenuItemsGo(close) { state.loopFromSelection(idx) }

private fun frameMenuItemsClearLoop   (state: EditorState, close: () -> Unit) = frameMenuItemsGo(close) { state.clearLoop() }

private fun frameMenuItemsSelectAll   (state: EditorState, close: () -> Unit) = frameMenuItemsGo(close) { state.timelineFocus = true; state.selectAllFrames() }

private fun frameMenuItemsClear       (state: EditorState, idx: List<Int>, close: () -> Unit) = frameMenuItemsGo(close) { state.clearFrames(idx) }
