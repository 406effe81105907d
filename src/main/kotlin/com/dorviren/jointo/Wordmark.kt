package com.dorviren.jointo

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.platform.LocalDensity

/** The "Jointo" name as a logo, [height] tall: "Joint" in purple, the "o" in pink. */
@Composable
fun Wordmark(height: Dp) {
    // The cap height of Jakarta is about 0.72 of the font size, so the word fills [height].
    val size: TextUnit = with(LocalDensity.current) { (height / 0.72f).toSp() }
    Text(
        buildAnnotatedString {
            withStyle(SpanStyle(color = JointoPurple)) { append("Joint") }
            withStyle(SpanStyle(color = JointoPink)) { append("o") }
        },
        fontSize = size, fontWeight = FontWeight.ExtraBold, fontFamily = Jakarta, maxLines = 1,
    )
}
