/*
 * Builds the film and project tiles by binding HomeActions calls to one item as remembered
 * callbacks, then passing them to the card composables. FilmTile also tracks pointer hover and
 * passes that flag to a star drawn over the card.
 */
package com.dorviren.jointo

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ─── Film tile ────────────────────────────────────────────────────────────────

@Composable
internal fun FilmTile(film: Film, projects: List<Project>, acts: HomeActions) {
    // The hover flag comes from this source, which the Box's hoverable modifier feeds, so it
    // covers the whole tile.
    val source = remember { MutableInteractionSource() }
    val hover by source.collectIsHoveredAsState()
    Box(Modifier.hoverable(source)) {
        // If two projects share an id, the later one wins.
        val pMap = projects.associateBy { it.id }
        // Keying on film and acts keeps the same lambda instance across recompositions until
        // either changes.
        val open = remember(film, acts) { { acts.openFilm(film) } }
        val del = remember(film, acts) { { acts.deleteFilm(film) } }
        FilmCard(film, pMap, open, del)
        // Drawn after FilmCard, so it sits above the card's top-right corner, inset 8 dp.
        FavStar(film.id, hover, Modifier.align(Alignment.TopEnd).padding(8.dp))
    }
}

// ─── Project tile ─────────────────────────────────────────────────────────────

@Composable
internal fun Tile(project: Project, acts: HomeActions) {
    val open = remember(project, acts) { { acts.open(project) } }
    val del = remember(project, acts) { { acts.delete(project) } }
    // Only the new title is supplied by the tile; the project is bound here.
    val renameTitle = remember(project, acts) { { s: String -> acts.rename(project, s) } }
    val duplicate = remember(project, acts) { { acts.duplicate(project) } }
    val share = remember(project, acts) { { acts.share(project) } }
    ProjectTile(project, open, del, renameTitle, duplicate, share)
}
