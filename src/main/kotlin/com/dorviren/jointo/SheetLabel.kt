/*
 * Draws a group heading as plain text at 12sp and semibold, in the theme's onSurfaceVariant
 * colour, with 4dp of padding above it.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The label over a group of fields in a JSheet. */
@Composable
fun SheetLabel(text: String) {
    // The top padding sits inside the text's own bounds, so it adds to any spacing its parent puts
    // between children.
    Text(
        text, Modifier.padding(top = 4.dp),
        fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
