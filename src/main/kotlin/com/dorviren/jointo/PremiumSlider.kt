package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/**
 * A compact slider: a thin track filled up to [value] and an 18 dp knob. A press jumps the value
 * to the pointer and a drag follows it (see [awaitPremiumSliderDrag]); step > 0 snaps to multiples
 * of step. onBegin runs once when a press starts, onChange on every move.
 */
@Composable
fun PremiumSlider(
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    step: Float = 0f,
    onBegin: () -> Unit = {},
    onChange: (Float) -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val density = LocalDensity.current.density
    val dragging = remember { mutableStateOf(false) }
    val begin = rememberUpdatedState(onBegin)
    val change = rememberUpdatedState(onChange)
    val span = (range.endInclusive - range.start).coerceAtLeast(1e-6f)
    Canvas(
        Modifier.fillMaxWidth().height(20.dp).pointerInput(range, step) {
            awaitEachGesture { awaitPremiumSliderDrag(density, dragging, begin, range, span, step, change) }
        }
    ) {
        val knob = 18f * density
        val w = (size.width - knob).coerceAtLeast(1f)
        val f = ((value - range.start) / span).coerceIn(0f, 1f)
        val cx = knob / 2f + f * w
        val cy = size.height / 2f
        val th = 4f * density
        drawRoundRect(cs.surfaceVariant, Offset(knob / 2f, cy - th / 2f), Size(w, th), CornerRadius(th / 2f))
        drawRoundRect(cs.primary, Offset(knob / 2f, cy - th / 2f), Size(cx - knob / 2f, th), CornerRadius(th / 2f))
        drawCircle(cs.primary, if (dragging.value) knob / 2f else knob / 2f - 1.5f * density, Offset(cx, cy))
        drawCircle(cs.surface, knob / 2f - 5f * density, Offset(cx, cy))
    }
}
