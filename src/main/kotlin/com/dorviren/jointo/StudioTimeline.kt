/*
 * Layout constants and small Compose helpers for the timeline: a clamped lane-height formula, a
 * press listener that runs before child handlers, and a resize strip. ResizeHandle works in
 * fractions of its parent's width: it reads the current fraction through current, adds each drag
 * step and passes the sum to onResize. It calls onEnd whenever a drag ends or is cancelled, and a
 * second tap within the double-tap timeout calls onReset.
 */
package com.dorviren.jointo

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

val AxisPadDp = 14.dp
private const val SlideNs = 120_000_000L
private val RulerH = 26.dp
val Danger = JointoDanger
const val TimelineMinH = 155f
private val TimelineHeaderH = Dp(50f)
private val TimelineToolsW = Dp(360f)
private val FramesTailDp = 64.dp
private val FxCol = Color(0xFFFF5CAA)
private val LightCol = Color(0xFFFFB547)
private val AudioCol = Color(0xFF8B6CF7)
/**
 * The OpenType "tnum" feature gives digits equal widths, so numbers don't shift sideways as they
 * change.
 */
private val TabularNums = TextStyle(fontFeatureSettings = "tnum")
private val HoverLavender = Color(0xFFE9E3FF)
private val PathCol = Color(0xFF8B6CFF)

/**
 * Subtracts the ruler, the caller's extra space and an 8 dp margin from the box height, then
 * clamps the result to 68–132 dp. For example, boxH 200 and extra 20 give 200-26-20-8 = 146, which
 * is clamped to 132.
 */
fun framesLaneHeight(boxH: Dp, extra: Dp) =
    (boxH - RulerH - extra - 8.dp).coerceIn(68.dp, 132.dp)

/** Fire once per press-down, in the initial pass before children see it. */
fun Modifier.onAnyPress(f: () -> Unit): Modifier =
    pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                // The Initial pass delivers the event here before children see it, and nothing is
                // consumed, so children still receive the press.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // Only the up-to-down transition matches, so holding or moving a pointer does not
                // fire again, and several pointers going down in one event fire f once.
                if (event.changes.any { it.pressed && !it.previousPressed }) f()
            }
        }
    }

/** Drag strip for resizing; a double click resets. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ResizeHandle(
    current: () -> Float,
    onResize: (Float) -> Unit,
    onEnd: () -> Unit,
    onReset: () -> Unit,
    floating: Boolean = false,
) {
    val cs = MaterialTheme.colorScheme
    val source = remember { MutableInteractionSource() }
    val hover by source.collectIsHoveredAsState()
    var dragging by remember { mutableStateOf(false) }
    // Set on each layout pass and read during drags to find the parent's width.
    var coords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Double click detection
    var lastTap by remember { mutableStateOf(0L) }
    // The pointerInput(Unit) blocks never restart, so they read these updated states to reach the
    // latest callbacks instead of the first ones.
    val cur by rememberUpdatedState(current)
    val resize by rememberUpdatedState(onResize)
    val end by rememberUpdatedState(onEnd)
    val reset by rememberUpdatedState(onReset)
    val on = hover || dragging
    TooltipArea(
        tooltip = {
            if (!dragging) {
                Surface(
                    color = cs.inverseSurface,
                    contentColor = cs.inverseOnSurface,
                    shape = RoundedCornerShape(4.dp),
                ) {
                    Text("Drag to resize, double-click to reset", Modifier.padding(8.dp, 4.dp))
                }
            }
        },
        delayMillis = 700,
    ) {
        Box(
            Modifier
                .fillMaxHeight()
                .width(6.dp)
                .onGloballyPositioned { coords = it }
                .hoverable(source)
                .pointerInput(Unit) {
                    detectTapGestures {
                        val now = System.currentTimeMillis()
                        // lastTap is updated on every tap, so three quick taps trigger reset
                        // twice.
                        if (now - lastTap <= viewConfiguration.doubleTapTimeoutMillis) reset()
                        lastTap = now
                    }
                }
                .pointerInput(Unit) {
                    detectHorizontalDragGestures(
                        onDragStart = { dragging = true },
                        onDragEnd = { dragging = false; end() },
                        onDragCancel = { dragging = false; end() },
                    ) { change, dx ->
                        change.consume()
                        // Before the first layout coords is null, and the drag step is ignored.
                        val total = coords?.parentLayoutCoordinates?.size?.width
                            ?: return@detectHorizontalDragGestures
                        // Turns the pixel delta into a fraction of the parent's width: 30 px in a
                        // 600 px parent adds 0.05. The check for a positive width avoids dividing
                        // by zero.
                        if (total > 0) resize(cur() + dx / total)
                    }
                }
                .background(
                    when {
                        // Hover or drag highlights the strip. A floating handle is invisible the
                        // rest of the time.
                        on -> cs.primary
                        floating -> Color.Transparent
                        else -> cs.outlineVariant
                    },
                ),
        )
    }
}

/** State that always holds the latest [v]. */
@Composable
fun <T> rememberLatest(v: T): State<T> = remember { mutableStateOf(v, neverEqualPolicy()) }.apply { value = v }
