/*
 * Draws a small round star button over a card, reading and flipping favourite state in Favorites
 * by the given id.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dorviren.jointo.icons.outlined.StarOutline

/** The favourite star of a card: always shown when [id] is a favourite, else only on [hover]; a tap toggles it. */
@Composable
fun FavStar(id: String, hover: Boolean, modifier: Modifier = Modifier) {
    val on = Favorites.isFav(id)
    // Returning before drawing leaves no star and no tap area on a non-favourite card that is not
    // hovered.
    if (!on && !hover) return
    Box(modifier.size(30.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.92f))
        .clickable { Favorites.toggle(id) }.padding(5.dp)) {
        // When on, a gold filled star with the remove label; when off, a muted outlined star with
        // the add label.
        Icon(if (on) Icons.Filled.Star else Icons.Outlined.StarOutline,
            if (on) tr("Favorilerden çıkar") else tr("Favorilere ekle"),
            tint = if (on) Color(0xFFF5B301) else HomeColors.muted)
    }
}
