package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The single-line text box of the sharing and collaboration sheets: full width, on the theme's
 * surfaceVariant with the outline border, and the placeholder shown in the outline colour while
 * the box is empty. Every edit goes to onValueChange.
 */
@Composable
fun CollabTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    val cs = MaterialTheme.colorScheme
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = TextStyle(color = cs.onSurface, fontSize = 15.sp),
        cursorBrush = SolidColor(cs.primary),
        modifier = modifier
            .fillMaxWidth()
            .background(cs.surfaceVariant, JointoShapes.sm)
            .border(1.dp, cs.outline, JointoShapes.sm)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart) {
                if (value.isEmpty()) Text(placeholder, color = cs.outline, fontSize = 15.sp, maxLines = 1)
                inner()
            }
        },
    )
}
