package com.dorviren.jointo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One compact slider line of the text-effect section: label, slider and value with its unit on a
 * single row, with textSp as the size of the label and value text. Spans of more than 10 show whole
 * numbers ("12 px", "90°"), smaller ones two decimals ("0.45"). tip, when given, is a muted note
 * under the row. ui is the desk state of the panel the row sits in.
 */
@Composable
fun StudioRow(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    unit: String,
    ui: DeskUi,
    textSp: Int,
    tip: String? = null,
    onChange: (Float) -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val v = value.coerceIn(range.start, range.endInclusive)
    val num = if (range.endInclusive - range.start > 10f) "%.0f".format(v) else "%.2f".format(v)
    val shown = if (unit.isEmpty()) num else if (unit == "°") num + unit else "$num $unit"
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.width(78.dp), fontSize = textSp.sp, color = cs.onSurfaceVariant, maxLines = 1)
            Slider(
                value = v,
                onValueChange = onChange,
                valueRange = range,
                modifier = Modifier.weight(1f).height(22.dp),
                colors = SliderDefaults.colors(thumbColor = cs.primary, activeTrackColor = cs.primary, inactiveTrackColor = cs.surfaceVariant),
            )
            Text(
                shown, Modifier.width(44.dp), fontSize = textSp.sp, fontWeight = FontWeight.SemiBold,
                color = cs.onSurface, textAlign = TextAlign.End, maxLines = 1,
            )
        }
        if (tip != null) Text(tip, fontSize = textSp.sp, lineHeight = (textSp + 3).sp, color = cs.onSurfaceVariant)
    }
}
