/*
 * Runs one press-and-drag on a slider: the first down sets dragging, fires onBegin and reports a
 * value. Each later move of that pointer reports another, until it lifts or drops out of the
 * event, which clears dragging.
 */
package com.dorviren.jointo

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.ranges.ClosedFloatingPointRange

// Maps the pointer x position (minus half the knob width) onto the range, snapping to step when set.
internal suspend fun AwaitPointerEventScope.awaitPremiumSliderDrag(
    density: Float,
    dragging: MutableState<Boolean>,
    onBegin: State<() -> Unit>,
    range: ClosedFloatingPointRange<Float>,
    span: Float,
    step: Float,
    onChange: State<(Float) -> Unit>,
) {
    val down = awaitFirstDown()
    val knob = 18f * density
    dragging.value = true
    onBegin.value.invoke()
    val w = (size.width - knob).coerceAtLeast(1f)
    // Example: density 2 gives a 36 px knob; width 236 gives w 200; x 118 gives f 0.5, so range
    // 0..10 with span 10 yields 5, and step 3 rounds 5/3 to 2, giving 6.
    val f = ((down.position.x - knob / 2f) / w).coerceIn(0f, 1f)
    var nv = range.start + f * span
    if (step > 0f) nv = (Math.round(nv / step) * step)
    onChange.value.invoke(nv.coerceIn(range.start, range.endInclusive))
    down.consume()
    while (true) {
        val ev = awaitPointerEvent()
        val ch = ev.changes.firstOrNull { it.id == down.id }
        if (ch == null || !ch.pressed) break
        val w2 = (size.width - knob).coerceAtLeast(1f)
        val f2 = ((ch.position.x - knob / 2f) / w2).coerceIn(0f, 1f)
        var nv2 = range.start + f2 * span
        if (step > 0f) nv2 = (Math.round(nv2 / step) * step)
        onChange.value.invoke(nv2.coerceIn(range.start, range.endInclusive))
        ch.consume()
    }
    dragging.value = false
}
