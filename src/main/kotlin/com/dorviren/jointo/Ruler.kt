package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Cursor
import kotlin.math.min

private val RulerH = 24.dp

/** Ruler row: chain ticks and caret; pointer gestures on it are handled per gesture. */
@Composable
fun Ruler(state: EditorState, span: Float, w: Dp, measurer: TextMeasurer, geoS: State<TlGeo>, drag: FrameDragUi) {
    val cs = MaterialTheme.colorScheme
    val p = state.project
    // Read timing and frame changes so the canvas redraws when they change.
    @Suppress("UNUSED_VARIABLE") val rev = state.tick + state.timingRev * 7919
    @Suppress("UNUSED_VARIABLE") val fi = state.frameIndex
    val ruler = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val dens = LocalDensity.current.density
    Canvas(
        Modifier.width(w).height(RulerH)
            .onGloballyPositioned { ruler.value = it }
            // Ruler row uses a horizontal resize cursor.
            .pointerHoverIcon(PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)))
            .pointerInput(span) {
                awaitEachGesture {
                    // Reset at the start of every gesture, so each press begins from fresh drag
                    // state.
                    framesGestureReset(drag)
                    rulerScrub(drag, ruler, geoS, p, span, dens, state)
                }
            },
    ) {
        rev
        fi
        drawRulerCanvas(rev, fi, geoS, p, span, cs, measurer, state, drag)
    }
}

/**
 * Hit-tests [x] against a clip spanning [x0]..[x1]: -1 outside (allowing a small margin),
 * 1 on the left edge zone, 2 on the right edge zone, 0 on the body.
 */
fun clipHit(x: Float, x0: Float, x1: Float, dens: Float): Int {
    // The edge zone is at most a third of the clip, so the zones never overlap. With dens 2 and a
    // 30 px clip, edge = min(24, 10) = 10.
    val edge = min(12f * dens, (x1 - x0) / 3f)
    val snap = 6f * dens
    // Points up to 6 dp outside the clip still hit it and count as the nearest edge zone.
    if (x < x0 - snap || x > x1 + snap) return -1
    // The left zone is tested first, so it wins if the two zones touch.
    return when { x <= x0 + edge -> 1; x >= x1 - edge -> 2; else -> 0 }
}
