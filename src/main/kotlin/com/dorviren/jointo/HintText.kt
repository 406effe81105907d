package com.dorviren.jointo

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** A short explanation under a control in the studio panels: small, muted, wrapping. */
@Composable
fun HintText(text: String) {
    Text(text, fontSize = 11.sp, lineHeight = 15.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
