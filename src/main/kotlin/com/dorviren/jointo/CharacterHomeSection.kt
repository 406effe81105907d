/*
 * Shows the preset looks as a wrapping grid of cards, each with a full-body thumbnail and the
 * look's name; tapping a card hands that look to the caller's place callback. Thumbnails are drawn
 * once per look and kept across recompositions.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The characters tab: the ready-made characters ([Characters.presets]); one opens in the creator to place ([place]). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CharacterHomeSection(place: (CharacterLook) -> Unit) {
    // First access to the catalog parses char_catalog.json; an unreadable file throws here.
    val looks = Characters.presets
    FlowRow(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        for (look in looks) {
            // A FULL-region thumbnail 240 px wide comes out 240 × 590 / 350 = 404 px tall; any
            // failure while drawing or converting becomes null, and the card then shows only the
            // name.
            val thumb = remember(look) { runCatching { Characters.thumbnail(look, Characters.Region.FULL, 240).asImageBitmap() }.getOrNull() }
            // Clickable comes before padding, so the whole card, padding included, takes the tap.
            Column(
                Modifier.width(150.dp).clip(RoundedCornerShape(16.dp)).background(HomeColors.side)
                    .clickable { place(look) }.padding(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (thumb != null) Image(thumb, look.name, Modifier.size(120.dp))
                Text(look.name, color = HomeColors.ink, fontWeight = FontWeight.Bold, fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
