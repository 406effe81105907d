package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import java.awt.Cursor

/**
 * Nine-dp horizontal bar that resizes by vertical drag and resets on a double press; the value and
 * its range belong to the caller.
 */
@Composable
private fun ResizeHandle(
    current: () -> Float,
    onResize: (Float) -> Unit,
    onEnd: () -> Unit,
    onReset: () -> Unit,
    /** True when the handle has no track behind it (the controls panel); its
     *  background is then transparent. Otherwise it stays opaque so what lies
     *  behind it doesn't show through. */
    floating: Boolean = false
) {
    val cs = MaterialTheme.colorScheme
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    var dragging by remember { mutableStateOf(false) }
    var coords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Read inside the Unit-keyed gesture, so newer lambdas take effect without restarting it.
    val cur by rememberUpdatedState(current)
    val resize by rememberUpdatedState(onResize)
    val end by rememberUpdatedState(onEnd)
    val reset by rememberUpdatedState(onReset)
    // Time of the previous press, seeded far in the past so the first press is
    // never taken for a double-click.
    var lastTap by remember { mutableStateOf(-1_000_000_000_000L) }
    // Stays highlighted while dragging even after the pointer leaves the bar.
    val on = hovered || dragging
    Box(
        Modifier.fillMaxWidth()
            .height(DESK_TL_HANDLE_H.dp)
            .background(
                when {
                    on -> JointoPurple.copy(alpha = 0.14f)
                    // A floating handle (the controls panel) has no track behind it.
                    floating -> Color.Transparent
                    // An in-row handle (the tracks timeline) must stay opaque here.
                    else -> cs.surface
                }
            )
            .onGloballyPositioned { coords = it }
            .hoverable(src)
            .pointerHoverIcon(PointerIcon(Cursor(Cursor.N_RESIZE_CURSOR)))
            // Keyed on Unit so the gesture is never restarted; the callbacks are
            // read through their updated state.
            .pointerInput(Unit) {
                // 400 ms double-press window, in nanoseconds to match System.nanoTime.
                val doubleNs = 400L * 1_000_000L
                awaitEachGesture {
                    val down = awaitFirstDown()
                    val now = System.nanoTime()
                    if (now - lastTap <= doubleNs) {
                        // Second press within the window: reset instead of dragging.
                        lastTap = -1_000_000_000_000L
                        down.consume()
                        reset()
                        return@awaitEachGesture
                    }
                    lastTap = now
                    // Window coordinates are used because resizing may move the handle itself,
                    // which would shift local positions mid-drag; local positions are the fallback
                    // before the first layout.
                    val startY = coords?.localToWindow(down.position)?.y ?: down.position.y
                    // Read once per press through the updated state, so the drag starts from the
                    // current value.
                    val startValue = cur()
                    dragging = true
                    drag(down.id) { change ->
                        val y = coords?.localToWindow(change.position)?.y ?: change.position.y
                        // Dragging up grows the value: start 200, pointer moved 30 px up gives
                        // 230. The value is always the start plus the total offset, not summed
                        // steps, so clamping by the caller never drifts.
                        resize(startValue + (startY - y))
                        change.consume()
                    }
                    dragging = false
                    // Runs only after the drag ends, not after a reset press.
                    end()
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // Top separator line: always drawn for the in-row handle, and for a
        // floating handle only while hovered or dragged. Purple on hover.
        if (!floating || on) {
            Box(
                Modifier.fillMaxWidth()
                    .height(1.dp)
                    .align(Alignment.TopCenter)
                    .background(if (on) JointoPurple.copy(alpha = 0.5f) else cs.outline)
            )
        }
        // Three drag-dots, the centre one wider; purple while hovered or dragged.
        Row(
            Modifier,
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            repeat(3) { i ->
                val wide = i == 1
                Box(
                    Modifier.size(if (wide) 22.dp else 4.dp, 4.dp)
                        .clip(CircleShape)
                        .background(
                            if (on) JointoPurple
                            else cs.onSurfaceVariant.copy(alpha = 0.45f)
                        )
                )
            }
        }
    }
}
