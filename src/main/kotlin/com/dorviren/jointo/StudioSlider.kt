package com.dorviren.jointo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * The labelled slider of the studio inspector: the label at the left and the value, written by
 * format, at the right, with the slider under them.
 *
 * step > 0 snaps the value to multiples of step from the start of range. onStart runs once when a
 * drag begins (the callers open an undo step there), onChange on every move, and onCommit, when
 * given, once with the final value when the drag ends. While a drag runs the slider shows its own
 * value, so a caller that only commits still sees the thumb follow the pointer.
 */
@Composable
fun StudioSlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    format: (Float) -> String,
    step: Float = 0f,
    onStart: () -> Unit = {},
    onCommit: ((Float) -> Unit)? = null,
    onChange: (Float) -> Unit = {},
) {
    val cs = MaterialTheme.colorScheme
    // Non-null only while a drag runs.
    var dragged by remember { mutableStateOf<Float?>(null) }
    val shown = (dragged ?: value).coerceIn(range.start, range.endInclusive)
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), fontSize = 11.sp, color = cs.onSurfaceVariant, maxLines = 1)
            Text(format(shown), fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = cs.onSurface)
        }
        Slider(
            value = shown,
            onValueChange = { raw ->
                val v = if (step > 0f) {
                    (range.start + ((raw - range.start) / step).roundToInt() * step).coerceIn(range.start, range.endInclusive)
                } else raw
                if (dragged == null) onStart()
                dragged = v
                onChange(v)
            },
            onValueChangeFinished = {
                val v = dragged
                dragged = null
                if (v != null) onCommit?.invoke(v)
            },
            valueRange = range,
            modifier = Modifier.fillMaxWidth().height(24.dp),
            colors = SliderDefaults.colors(thumbColor = cs.primary, activeTrackColor = cs.primary, inactiveTrackColor = cs.surfaceVariant),
        )
    }
}
