package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A pill button in the chip style, coloured from the given scheme: filled primary with white text
 * when [selected], the light surfaceVariant otherwise. With [center] it spans the row and centres
 * its label.
 */
@Composable
fun JChipBtn(
    label: String,
    selected: Boolean,
    cs: ColorScheme,
    modifier: Modifier = Modifier,
    center: Boolean = false,
    onClick: () -> Unit,
) {
    Text(
        label,
        (if (center) modifier.fillMaxWidth() else modifier)
            .clip(RoundedCornerShape(50))
            .background(if (selected) cs.primary else cs.surfaceVariant)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (selected) Color.White else cs.onSurface,
        fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
        textAlign = if (center) TextAlign.Center else TextAlign.Start,
    )
}
