/*
 * Turns frame-menu picks and frame-drag pointer events into edits on EditorState and into the
 * FrameDragUi fields the timeline draws from. Positions pass from frame units to seconds (dividing
 * by fps) and then to lane x via TlGeo, and from lane-local to window coordinates through
 * drag.laneCoords. The gesture helpers work only while those coordinates are attached, and
 * framesGestureReset puts every drag field back when a gesture ends. Every menu action closes the
 * menu first, and the actions for one frame also seek to that frame before they edit.
 */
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

/**
 * Divides the unit position by fps before geo.x maps it to lane x; for example, u = 12 at fps = 24
 * becomes geo.x(0.5).
 */
internal fun frameHitAtX(geo: TlGeo, fps: Float, u: Int): Float = geo.x(u / fps)

internal fun framesGestureXu(geo: TlGeo, fps: Float, u: Int): Float = geo.x(u / fps)

/** Clears every piece of drag state shown while a frame gesture runs. */
internal fun framesGestureReset(drag: FrameDragUi) {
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
internal fun framesGestureBadge(drag: FrameDragUi, p: Project, hd: HoldDrag, i: Int, dens: Float, geo: TlGeo, fps: Float) {
    // With no attached lane, it returns without touching drag.badge, so any earlier badge stays
    // shown.
    val c = drag.laneCoords?.takeIf { it.isAttached } ?: return
    // starts[i + 1] is where frame i ends, so starts must hold at least i + 2 entries.
    val starts = p.frameStarts()
    val text = holdBadge(hd.anchorHold, p.fps)
    drag.badge = Triple(text, c.localToWindow(Offset(framesGestureXu(geo, fps, starts[i + 1]), cellTop(dens))), false)
}

/** Follows the pointer while frames are dragged: trash hover and the reorder ghost with its slot.
 *  Returns the pointer's window position (or [lastWin] while the lane is not attached). */
internal fun framesGestureUpdate(
    drag: FrameDragUi, lastWin: Offset, geo: TlGeo, fps: Float, grabUnits: Float, p: Project,
    idx: List<Int>, dup: Boolean, dens: Float, h: Float, down: PointerInputChange, local: Offset,
): Offset {
    // While the lane is detached, no drag field changes and the caller's last window position
    // comes back unchanged.
    val c = drag.laneCoords?.takeIf { it.isAttached } ?: return lastWin
    val win = c.localToWindow(local)
    drag.pointerWin = win
    // A missing trash rectangle counts as not hovering.
    val trash = drag.trashWin?.contains(win) ?: false
    // The field is written only when the hover state flips.
    if (trash != drag.overTrash) drag.overTrash = trash
    // Lane x, less padL and divided by pps, gives seconds; times fps gives units; less grabUnits
    // gives the ghost's left edge. For example, x = 130, padL = 10, pps = 60, fps = 24 and
    // grabUnits = 6 give 42.
    val ghostLeftU = (local.x - geo.padL) / geo.pps * fps - grabUnits
    val slot = nearestSlot(ghostLeftU, remainingStarts(p, idx, dup))
    val ro = drag.reorder
    // The ghost is rebuilt only when there is none yet or its slot or dup flag changed. Otherwise
    // the same ReorderUi and its grab point are kept.
    if (ro == null || ro.slot != slot || ro.dup != dup) {
        val frames = idx.map { p.frames[it] }
        val totalU = frames.sumOf { it.hold }
        val natW = totalU / fps * geo.pps
        // The natural width is clamped to 28–360 dp. For example, 48 units at 24 fps and 60 pps
        // give 120 px, which is within 56–720 px at density 2.
        val gw = natW.coerceIn(28f * dens, 360f * dens)
        val ghH = cellHeight(h, dens)
        // Keep the grab point of an existing ghost so it stays under the finger.
        val grab = ro?.grab ?: Offset(
            grabUnits / totalU * gw,
            (down.position.y - cellTop(dens)).coerceIn(0f, ghH),
        )
        drag.reorder = ReorderUi(idx, frames, slot, dup, grab, gw, ghH)
    }
    return win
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
@Composable internal fun menuItemsHolds(holds: List<Int>, state: EditorState, idx: List<Int>, close: () -> Unit) {
    // A chip is off if an index is out of range, since null never equals h. With an empty idx,
    // all() is true, so every chip shows on.
    holds.forEach { h -> JChip("$h×",
            idx.all { state.project.frames.getOrNull(it)?.hold == h }) { frameMenuItemsSetHold(state, h, idx, close) } }
}

/**
 * The menu is closed before the action runs.
 */
internal fun frameMenuItemsGo(close: () -> Unit, f: () -> Unit) { close(); f() }

internal fun frameMenuItemsDuplicate   (state: EditorState, idx: List<Int>, close: () -> Unit) = frameMenuItemsGo(close) { state.duplicateFrames(idx) }

internal fun frameMenuItemsCopy        (state: EditorState, idx: List<Int>, close: () -> Unit) = frameMenuItemsGo(close) { state.copyFrames(idx) }

internal fun frameMenuItemsPaste       (state: EditorState, close: () -> Unit) = frameMenuItemsGo(close) { state.pasteFrames() }

internal fun frameMenuItemsShiftLeft   (state: EditorState, idx: List<Int>, close: () -> Unit) = frameMenuItemsGo(close) { state.shiftFrames(-1, idx) }

internal fun frameMenuItemsShiftRight  (state: EditorState, idx: List<Int>, close: () -> Unit) = frameMenuItemsGo(close) { state.shiftFrames(1, idx) }

/**
 * Seeking to first before the action makes the action apply at that frame.
 */
internal fun frameMenuItemsOne(close: () -> Unit, state: EditorState, first: Int, f: () -> Unit) { close(); state.seek(first); f() }

internal fun frameMenuItemsAddFrame    (state: EditorState, close: () -> Unit, first: Int) = frameMenuItemsOne(close, state, first) { state.addFrame() }

internal fun frameMenuItemsInbetween1  (state: EditorState, close: () -> Unit, first: Int) = frameMenuItemsOne(close, state, first) { state.addInbetweens(1) }

internal fun frameMenuItemsInbetween3  (state: EditorState, close: () -> Unit, first: Int) = frameMenuItemsOne(close, state, first) { state.addInbetweens(3) }

internal fun frameMenuItemsInbetween5  (state: EditorState, close: () -> Unit, first: Int) = frameMenuItemsOne(close, state, first) { state.addInbetweens(5) }

/**
 * Adds three inbetweens, eased with Ease.SMOOTH instead of the default used by the plain inbetween
 * items.
 */
internal fun frameMenuItemsSmoothInbetween(state: EditorState, close: () -> Unit, first: Int) = frameMenuItemsOne(close, state, first) { state.addInbetweens(3, Ease.SMOOTH) }

internal fun frameMenuItemsResetPose   (state: EditorState, close: () -> Unit, first: Int) = frameMenuItemsOne(close, state, first) { state.resetPose(state.motionPuppet) }

internal fun frameMenuItemsResetAllPoses(state: EditorState, close: () -> Unit, first: Int) = frameMenuItemsOne(close, state, first) { state.resetAllPoses() }

internal fun frameMenuItemsCopyPose    (state: EditorState, close: () -> Unit, first: Int) = frameMenuItemsOne(close, state, first) { state.copyPose() }

internal fun frameMenuItemsPastePose   (state: EditorState, close: () -> Unit, first: Int) = frameMenuItemsOne(close, state, first) { state.pastePose() }

internal fun frameMenuItemsPasteKeys   (state: EditorState, close: () -> Unit, first: Int) = frameMenuItemsOne(close, state, first) { state.pasteKeys() }

internal fun frameMenuItemsSetHold(state: EditorState, h: Int, idx: List<Int>, close: () -> Unit) = frameMenuItemsGo(close) { state.setHoldFrames(h, idx) }

internal fun frameMenuItemsLoop        (state: EditorState, idx: List<Int>, close: () -> Unit) = frameMenuItemsGo(close) { state.loopFromSelection(idx) }

internal fun frameMenuItemsClearLoop   (state: EditorState, close: () -> Unit) = frameMenuItemsGo(close) { state.clearLoop() }

/**
 * Timeline focus is set before all frames are selected.
 */
internal fun frameMenuItemsSelectAll   (state: EditorState, close: () -> Unit) = frameMenuItemsGo(close) { state.timelineFocus = true; state.selectAllFrames() }

internal fun frameMenuItemsClear       (state: EditorState, idx: List<Int>, close: () -> Unit) = frameMenuItemsGo(close) { state.clearFrames(idx) }
