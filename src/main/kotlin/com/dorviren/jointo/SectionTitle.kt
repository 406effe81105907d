package com.dorviren.jointo

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The small muted heading over a SettingCard in a sheet ("Şu an", "Sürümler"). */
@Composable
fun SectionTitle(text: String) {
    Text(
        text, Modifier.padding(start = 22.dp, end = 22.dp, top = 14.dp, bottom = 2.dp),
        fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
