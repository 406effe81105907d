/*
 * Draws the two drag strips of the desk layout: one sets a dock column's width and the other the
 * timeline's height. Both keep remembered state for hover, dragging, the last tap time and the
 * strip's layout coordinates. Both also wrap the read-size, resize, end and reset actions in
 * rememberUpdatedState lambdas and hand them all to a gesture object that is built once. Because
 * the gesture reads these lambdas through State, it always calls their latest version. The end and
 * reset lambdas write the sizes out through DeskLayouts.persist, dockChange or layout.save.
 */
package com.dorviren.jointo

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import java.awt.Cursor

/**
 * The strip between a dock column and the canvas: dragging it sideways sets the column's width
 * ([VResizeHandleGesture], 260..420 dp as [DeskLayout.withWidth] keeps it), a double click puts the
 * fresh desk's width back. Nothing is drawn while the column shows no panel.
 */
@Composable
fun DockWidthHandle(side: DockSide) {
    // Returning before any state is remembered means a column with no visible panel draws no strip
    // and takes no width.
    if (DeskLayouts.active.visible(side).isEmpty()) return
    val cs = MaterialTheme.colorScheme
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    val dragging = remember { mutableStateOf(false) }
    val coords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val lastTap = remember { mutableStateOf(0L) }
    // These lambdas are re-captured on every recomposition, and the gesture reads them through
    // their State, so it sees the active layout and width without being rebuilt.
    val cur = rememberUpdatedState<() -> Float> { DeskLayouts.active.width(side) }
    val resize = rememberUpdatedState<(Float) -> Unit> { w -> DeskLayouts.update { it.withWidth(side, w) } }
    val end = rememberUpdatedState<() -> Unit> { DeskLayouts.persist() }
    val reset = rememberUpdatedState<() -> Unit> { dockChange { it.withWidth(side, DeskLayout.default.width(side)) } }
    // The right column's strip is on its left edge, where dragging right narrows it.
    val gesture = remember(side) {
        // remember(side) builds a new gesture when the side changes, and pointerInput(side,
        // gesture) restarts the detector with it.
        VResizeHandleGesture(side == DockSide.RIGHT, lastTap, reset, coords, cur, dragging, resize, end)
    }
    // The strip stays highlighted for the whole drag, even when the pointer moves off it.
    val on = hovered || dragging.value
    Box(
        Modifier.width(6.dp).fillMaxHeight()
            .background(if (on) JointoPurple.copy(alpha = 0.14f) else cs.surface)
            .onGloballyPositioned { coords.value = it }
            .hoverable(src)
            .pointerHoverIcon(PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)))
            .pointerInput(side, gesture),
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.width(1.dp).fillMaxHeight().background(if (on) JointoPurple.copy(alpha = 0.5f) else cs.outline))
    }
}

/**
 * The bar above the timeline: dragging it up or down sets the timeline's height
 * ([ResizeHandlePointerInput]; at least [TimelineMinH], at most 70% of the window), a double click
 * puts the workspace's height back; hovering shows [ResizeHandleLabel].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TimelineResizeHandle(layout: StudioLayout) {
    val cs = MaterialTheme.colorScheme
    val density = LocalDensity.current.density
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    val dragging = remember { mutableStateOf(false) }
    val coords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val lastTap = remember { mutableStateOf(0L) }
    val cur = rememberUpdatedState<() -> Float> { layout.timelineHeight }
    val resize = rememberUpdatedState<(Float) -> Unit> { h ->
        val max = coords.value?.takeIf { it.isAttached }?.findRootCoordinates()?.size?.height
            ?.let { it / density * 0.7f } ?: 2000f
        // coerceAtLeast keeps the upper bound at or above TimelineMinH, since coerceIn throws when
        // its minimum exceeds its maximum, as it would on a very short window.
        layout.timelineHeight = h.coerceIn(TimelineMinH, max.coerceAtLeast(TimelineMinH))
    }
    // The resize lambda just assigns timelineHeight; saving is left to end and reset.
    val end = rememberUpdatedState<() -> Unit> { layout.save() }
    val reset = rememberUpdatedState<() -> Unit> { layout.timelineHeight = layout.defaultTimelineHeight; layout.save() }
    val gesture = remember { ResizeHandlePointerInput(lastTap, reset, coords, cur, dragging, resize, end) }
    val on = hovered || dragging.value
    // The tooltip appears after 700 ms of hover, and ResizeHandleLabel receives the dragging
    // state.
    TooltipArea(tooltip = { ResizeHandleLabel(cs, dragging) }, Modifier.fillMaxWidth(), delayMillis = 700) {
        Box(
            Modifier.fillMaxWidth().height(9.dp)
                .background(if (on) JointoPurple.copy(alpha = 0.14f) else cs.surface)
                .onGloballyPositioned { coords.value = it }
                .hoverable(src)
                .pointerHoverIcon(PointerIcon(Cursor(Cursor.N_RESIZE_CURSOR)))
                .pointerInput(Unit, gesture),
            contentAlignment = Alignment.Center,
        ) {
            Box(Modifier.fillMaxWidth().height(1.dp).align(Alignment.TopCenter)
                .background(if (on) JointoPurple.copy(alpha = 0.5f) else cs.outline))
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                // Three grip marks: a 22 dp pill in the middle with a 4 dp dot on each side.
                repeat(3) { i ->
                    Box(Modifier.size(if (i == 1) 22.dp else 4.dp, 4.dp).clip(CircleShape)
                        .background(if (on) JointoPurple else cs.onSurfaceVariant.copy(alpha = 0.45f)))
                }
            }
        }
    }
}
