package com.dorviren.jointo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A text-only action in the primary colour, for secondary steps beside a control. */
@Composable
fun SmallAction(text: String, onClick: () -> Unit) {
    Text(
        text,
        Modifier.clip(JointoShapes.xs).clickable(onClick = onClick).padding(horizontal = 6.dp, vertical = 4.dp),
        fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary,
    )
}
