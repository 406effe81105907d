package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One built-in scene backdrop to pick in the new project dialog: the scene's picture with its
 * label under it. The selected scene gets a primary outline and label; a click calls onClick.
 */
@Composable
fun SceneThumb(sc: Scene, selected: Boolean, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // The bitmap comes from the shared cache; a missing drawable leaves the tinted box empty.
    val img = remember(sc.res) { BitmapCache.get(sc.res)?.asImageBitmap() }
    Column(
        Modifier.width(120.dp).clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(120.dp, 68.dp)
                .clip(JointoShapes.xs)
                .background(cs.surfaceVariant)
                .border(if (selected) 2.dp else 1.dp, if (selected) cs.primary else cs.outline, JointoShapes.xs),
        ) {
            img?.let { Image(it, sc.label, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        }
        Text(
            sc.label, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            color = if (selected) cs.primary else cs.onSurface,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
