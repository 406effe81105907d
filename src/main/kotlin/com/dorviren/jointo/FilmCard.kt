/*
 * Draws one film as a card for the home grids. It looks up the first shot whose project is present
 * in the given map and hands that project, together with the film, to RecentThumb for the picture.
 * Under the picture it lays out the name, the shot count, the relative age and a delete button.
 * The whole card opens the film on click, and the bin is its own IconButton inside the card.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A film in the home grids: the first frame of its first scene shot (from [projects]), its name,
 * shot count and age; a tap calls [open], the bin [delete].
 */
@Composable
fun FilmCard(film: Film, projects: Map<String, Project>, open: () -> Unit, delete: () -> Unit) {
    // Shots with no project id, or whose id is not a key of projects, are skipped. For shots with
    // ids [null, "a", "b"] where only "b" is in projects, the project of "b" is used; if none
    // match, first is null and RecentThumb gets a null project.
    val first = film.shots.firstNotNullOfOrNull { s -> s.projectId?.let { projects[it] } }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White)
            .border(1.dp, HomeColors.cardLine, RoundedCornerShape(16.dp)).clickable(onClick = open).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The thumbnail is always 16:9, whatever the film's own aspect, and its corner radius is
        // smaller than the card's.
        RecentThumb(RecentEntry(first, film, film.updatedAt),
            Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp)))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                HText(film.name, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // The count is the plain size of film.shots, so title cards and clips count alike.
                HText(trf("%d çekim", film.shots.size) + " · " + relativeTime(film.updatedAt), fontSize = 12.sp, color = HomeColors.muted)
            }
            // The IconButton takes its own click, so tapping the bin calls delete without also
            // opening the film.
            IconButton(onClick = delete) { Icon(Icons.Filled.Delete, tr("Sil"), Modifier.size(18.dp), tint = HomeColors.muted) }
        }
    }
}
