/*
 * Draws two styled Compose pieces: a rounded, clickable tab whose tint and weight switch on one
 * boolean, and a full-width rounded banner over heroGradient with a title and body text. Neither
 * keeps state, so the caller owns selection and passes in the click callback.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Private composables that draw a selectable speech tab and a hero intro block.
@Composable
fun SpeechTab(label: String, icon: ImageVector, on: Boolean, onClick: () -> Unit) {
    // Clip comes before background and clickable so the tint and the ripple stay inside the
    // rounded shape, and padding comes after clickable so the padded area is also tappable.
    Row(
        Modifier.height(36.dp).clip(RoundedCornerShape(12.dp))
            .background(if (on) MusicUi.sel.copy(.12f) else Color.Transparent).clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null content description leaves the icon out of accessibility, so the label beside it
        // carries the meaning.
        Icon(icon, null, Modifier.size(18.dp), tint = if (on) MusicUi.sel else MusicUi.muted)
        Text(label, color = if (on) MusicUi.sel else MusicUi.ink, fontSize = 14.sp, fontWeight = if (on) FontWeight.ExtraBold else FontWeight.SemiBold)
    }
}

@Composable
fun Intro(title: String, text: String) = Column(
    Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(heroGradient).padding(24.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp)
) {
    Text(title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
    // The body text is 90% white, a step below the title.
    Text(text, color = Color.White.copy(.9f), fontSize = 13.sp, lineHeight = 19.sp)
}
