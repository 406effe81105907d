package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The full-width picker face of the recording sources (which window, display or camera): the
 * current choice and a drop-down arrow in a bordered box. empty draws the text muted, for a
 * prompt such as "Kamera seç…" when nothing is chosen or nothing is found; the box stays clickable.
 * The caller opens its menu (SelectMenu) or picker from onClick.
 */
@Composable
fun PickerBtn(text: String, empty: Boolean, cs: ColorScheme, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .clip(shape)
            .background(cs.surface)
            .border(1.dp, cs.outline, shape)
            .clickable(onClick = onClick)
            .padding(start = 10.dp, end = 4.dp, top = 7.dp, bottom = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text, Modifier.weight(1f), fontSize = 12.sp,
            fontWeight = if (empty) FontWeight.Normal else FontWeight.Medium,
            color = if (empty) cs.onSurfaceVariant else cs.onSurface,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Icon(Icons.Filled.ArrowDropDown, null, Modifier.size(18.dp), tint = cs.onSurfaceVariant)
    }
}
