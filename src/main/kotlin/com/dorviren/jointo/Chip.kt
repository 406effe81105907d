package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The toolbar chip of the document and music editors, in the DocUi palette: a selected chip is
 * tinted and outlined in sel, the others are panel white with a line border.
 */
@Composable
fun Chip(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit = {}) {
    val shape = RoundedCornerShape(8.dp)
    Text(
        label,
        modifier
            .clip(shape)
            .background(if (selected) DocUi.sel.copy(alpha = 0.10f) else DocUi.panel)
            .border(1.dp, if (selected) DocUi.sel else DocUi.line, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = if (selected) DocUi.sel else DocUi.ink,
        fontSize = 12.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}
