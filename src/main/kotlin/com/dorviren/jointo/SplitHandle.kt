/*
 * Draws a 7dp full-width bar with a centred rule and three grip pills, tinted with JointoPurple
 * while the pointer hovers over it or a drag is in progress. One pointer-input coroutine handles
 * each press: a quick second press calls onReset, any other press brackets a drag with onStart and
 * onEnd and forwards vertical pixel steps to onDrag. The hover flag and the dragging flag combine
 * into active, which picks every colour.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import java.awt.Cursor
import kotlin.math.abs

// Horizontal splitter bar: highlights while hovered or dragged, reports vertical drag steps
// and resets on a double click.
@Composable
internal fun SplitHandle(
    onStart: () -> Unit,
    onDrag: (Float) -> Unit,
    onEnd: () -> Unit,
    onReset: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // True for the length of a drag, so the highlight stays on if the pointer leaves the bar
    // mid-drag.
    val dragging = remember { mutableStateOf(false) }
    val handleCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Time in ms of the last press that started a drag. At 0 the first gap is huge, so the first
    // press never counts as a double click.
    val lastClick = remember { mutableStateOf(0L) }
    // pointerInput(Unit) is never restarted, so these holders let the gesture loop call the latest
    // lambdas rather than those from the first composition.
    val currentOnStart by rememberUpdatedState(onStart)
    val currentOnDrag by rememberUpdatedState(onDrag)
    val currentOnEnd by rememberUpdatedState(onEnd)
    val currentOnReset by rememberUpdatedState(onReset)
    val active = hovered || dragging.value

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(7.dp)
            .background(if (active) JointoPurple.copy(alpha = 0.14f) else cs.surface)
            .onGloballyPositioned { handleCoords.value = it }
            .hoverable(interaction)
            .pointerHoverIcon(PointerIcon(Cursor(Cursor.N_RESIZE_CURSOR)))
            .pointerInput(Unit) {
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false)
                    val now = System.currentTimeMillis()
                    // Presses at 1000 and 1200 ms give 200, which is in range, so the second press
                    // resets. A 0 ms gap falls outside and starts a drag. Clearing lastClick stops
                    // a third quick press from resetting again. A double click calls neither
                    // onStart nor onEnd.
                    if (now - lastClick.value in 1..260) {
                        lastClick.value = 0L
                        currentOnReset()
                    } else {
                        lastClick.value = now
                        dragging.value = true
                        currentOnStart()
                        // Running vertical movement in pixels since the press, used as a 4 px dead
                        // zone.
                        var total = 0f
                        var pointerId = down.id
                        while (true) {
                            val event = awaitPointerEvent()
                            // The loop ends when the tracked pointer is missing or released, and
                            // onEnd runs after it either way.
                            val change = event.changes.firstOrNull { it.id == pointerId } ?: break
                            if (!change.pressed) break
                            // Follow whichever pointer is still pressed.
                            val live = event.changes.firstOrNull { it.pressed }
                            // The new pointer is tracked from the next event on, so this event's
                            // step still comes from the old change.
                            if (live != null && live.id != pointerId) pointerId = live.id
                            val step = change.positionChange().y
                            total += step
                            // Only single steps are passed on, and steps inside the dead zone are
                            // dropped. For example, steps of 1, 2 and 2 give totals 1, 3 and 5, so
                            // only the last 2 is reported. If the total swings back under 4, steps
                            // go unreported again.
                            if (abs(total) >= 4f) {
                                currentOnDrag(step)
                                // Only reported steps are consumed, so small jitters still reach
                                // other handlers.
                                change.consume()
                            }
                        }
                        // Cleared before onEnd, so once the drag ends the highlight depends only
                        // on hover.
                        dragging.value = false
                        currentOnEnd()
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.fillMaxWidth().height(1.dp)
            .background(if (active) JointoPurple.copy(alpha = 0.5f) else cs.outline))
        Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
            repeat(3) { i ->
                val w = if (i == 1) 22.dp else 4.dp
                Box(
                    Modifier.size(w, 4.dp).clip(CircleShape)
                        .background(if (active) JointoPurple else cs.onSurfaceVariant.copy(alpha = 0.45f)),
                )
            }
        }
    }
}
