/*
 * Draws one clickable row of the recent-work list and sends a tap to the opener that matches the
 * entry. A rounded 44 dp thumbnail sits first, then a name-and-age column that takes the spare
 * width, then a coloured badge for the kind.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One line of the recent list: picture, name, kind badge and age; a tap opens the work where it belongs. */
@Composable
fun WorkRow(w: WorkEntry, acts: HomeActions) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable {
            // The first non-null of project, film and doc wins, so an entry with both a project
            // and a film opens as a project; with none set, a tap does nothing.
            when {
                w.project != null -> acts.open(w.project)
                w.film != null -> acts.openFilm(w.film)
                w.doc != null -> DocNav.open(w.doc)
            }
        }.padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Only project, film and time reach the thumbnail; the doc is not passed.
        RecentThumb(RecentEntry(w.project, w.film, w.at), Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)))
        // weight(1f) gives this column the leftover width, which keeps the badge at its natural
        // size on the right.
        Column(Modifier.weight(1f)) {
            HText(w.name, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            HText(relativeTime(w.at), fontSize = 12.sp, color = HomeColors.muted)
        }
        // Clip comes before background so the badge colour gets rounded corners, and the padding
        // sits inside the coloured area.
        HText(w.kind.label, Modifier.clip(RoundedCornerShape(8.dp)).background(w.kind.bg).padding(horizontal = 8.dp, vertical = 3.dp),
            fontSize = 11.sp, fontWeight = FontWeight.Bold, color = w.kind.fg)
    }
}
