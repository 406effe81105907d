package com.dorviren.jointo

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Text of the home screen pages, in HomeColors.ink by default. It keeps to one line with an
 * ellipsis unless maxLines allows more; singleLine = false lifts the limit altogether.
 */
@Composable
fun HText(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 13.sp,
    fontWeight: FontWeight = FontWeight.Normal,
    color: Color = HomeColors.ink,
    maxLines: Int = 1,
    singleLine: Boolean = true,
    softWrap: Boolean = true,
) {
    Text(
        text, modifier, color = color, fontSize = fontSize, fontWeight = fontWeight,
        maxLines = if (singleLine) maxLines else Int.MAX_VALUE,
        softWrap = softWrap, overflow = TextOverflow.Ellipsis,
    )
}
