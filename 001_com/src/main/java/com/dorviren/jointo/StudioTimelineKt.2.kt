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
import androidx.compose.ui.unit.sp
import java.awt.Cursor
import kotlin.math.min

private val RulerH = TlRulerH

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
                    // fps is read once per gesture and clamped to at least 1.
                    val fps = p.settings.fps.coerceAtLeast(1)
                    // Reset at the start of every gesture, so each press begins from fresh drag
                    // state.
                    drag.reset()
                    rulerGesture(drag, ruler, geoS, p, span, dens, state, fps)
                }
            },
    ) {
        rev
        fi
        val H = size.height
        val gg = geoS.value
        for (ri in p.chain.indices) {
            // Chain block ri starts at ri * blockW, e.g. blockW 80 puts block 2 at 160.
            val st = ri * gg.blockW
            // Skips blocks that lie entirely outside the canvas.
            if (st + gg.blockW < 0 || st > size.width) continue
            drawRect(cs.surfaceContainerHigh, Offset(st, 0f), Size(gg.blockW, H))
            drawLine(cs.outline.copy(alpha = 0.6f), Offset(st, 0f), Offset(st + gg.blockW, 0f), 1f)
            drawLine(cs.outline.copy(alpha = 0.6f), Offset(st + gg.blockW, 0f), Offset(st + gg.blockW, H), 1f)
            drawText(
                measurer, "#${ri + 1}",
                topLeft = Offset(st + 6 * density, H / 2 - 7 * density),
                style = TextStyle(color = cs.onSurface.copy(alpha = 0.96f), fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.4.sp),
            )
        }
        drawRect(cs.primary.copy(alpha = 0.14f), Offset(drag.dragStart, 0f), Size(drag.dragEnd - drag.dragStart, H))
        for (f in drag.file) {
            // Files with no position on the ruler are not drawn.
            val l = drag.tlLeftInRuler(f) ?: continue
            val w = drag.tlLenPxInRuler(f)
            drawRect(cs.surfaceContainerHighest.copy(alpha = 0.6f), Offset(l, 3f), Size(w, H - 6f))
        }
        if (drag.hasProc) drawRect(cs.tertiaryContainer.copy(alpha = 0.6f), Offset(drag.procLeft, 3f), Size(drag.procW, H - 6f))
        for (e in drag.carry) drawRect(cs.secondaryContainer.copy(alpha = 0.85f), Offset(e.key, 5f), Size(e.value, H - 10f))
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
