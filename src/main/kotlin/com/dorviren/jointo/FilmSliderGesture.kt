/*
 * Turns one press-and-drag into slider values, reporting each position of the first pointer and
 * holding the active flag true until that pointer lifts or vanishes.
 */
package com.dorviren.jointo

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.ranges.ClosedFloatingPointRange
import kotlin.ranges.coerceIn

// Kaydırıcı hareketi: basılan ve sürüklenen noktanın yatay konumunu değere
// çevirip bildirir; parmak kalkınca ya da izlenen işaretçi kaybolunca biter.
private suspend fun AwaitPointerEventScope.awaitSliderGesture(
    active: MutableState<Boolean>,
    cb: State<(Float) -> Unit>,
    range: ClosedFloatingPointRange<Float>,
    span: Float,
) {
    // Positions outside the width clamp to the ends; for example width 200, x 50, start 0 and span
    // 10 give 2.5.
    fun at(x: Float) = range.start + (x / size.width).coerceIn(0f, 1f) * span
    val down = awaitFirstDown()
    active.value = true
    cb.value(at(down.position.x))
    down.consume()
    while (true) {
        val change = awaitPointerEvent().changes
            .firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        cb.value(at(change.position.x))
        change.consume()
    }
    active.value = false
}
