package com.dorviren.jointo

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The hairline between two SettingRows of a SettingCard, indented past the row icons. */
@Composable
fun SettingDivider() {
    HorizontalDivider(
        Modifier.padding(start = 60.dp, end = 14.dp),
        thickness = 1.dp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f),
    )
}
