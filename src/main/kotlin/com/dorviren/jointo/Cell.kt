package com.dorviren.jointo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

/**
 * One column of a DJ library row: [text] on one line, cut with an ellipsis, taking [weight] of the
 * row's width; [mono] sets it in the DJ screen's monospace font so numbers line up.
 */
@Composable
internal fun RowScope.Cell(text: String, weight: Float, color: Color, mono: Boolean = false) {
    Text(
        text, Modifier.weight(weight), color = color, fontSize = 12.sp,
        fontFamily = if (mono) DjUi.mono else null,
        overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1
    )
}
