package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A labelled number box of the studio inspector. The value is shown with the given number of
 * decimals; every edit that parses as a number (comma or point) is clamped to range and passed to
 * onChange, while text that does not parse yet ("", "-") stays in the box without a change.
 */
@Composable
fun StudioNumberField(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    decimals: Int,
    onChange: (Float) -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val formatted = "%.${decimals.coerceAtLeast(0)}f".format(value)
    var text by remember { mutableStateOf(formatted) }
    // A change from outside (undo, another control) replaces the text unless it already reads as
    // that value.
    LaunchedEffect(formatted) {
        if (text.replace(',', '.').toFloatOrNull()?.let { "%.${decimals.coerceAtLeast(0)}f".format(it) } != formatted) text = formatted
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), fontSize = 11.sp, color = cs.onSurfaceVariant, maxLines = 1)
        BasicTextField(
            value = text,
            onValueChange = { t ->
                text = t
                t.replace(',', '.').toFloatOrNull()?.let {
                    val v = it.coerceIn(range.start, range.endInclusive)
                    if (v != it && "%.${decimals.coerceAtLeast(0)}f".format(v) == formatted) text = formatted
                    onChange(v)
                }
            },
            singleLine = true,
            textStyle = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = cs.onSurface, textAlign = TextAlign.End),
            cursorBrush = SolidColor(cs.primary),
            modifier = Modifier
                .width(72.dp)
                .background(cs.surfaceVariant, JointoShapes.xs)
                .border(1.dp, cs.outline, JointoShapes.xs)
                .padding(horizontal = 8.dp, vertical = 5.dp),
        )
    }
}
