/*
 * Two home-screen pages list the user's works and pass the same HomeActions down to each tile or
 * row. FavoritesPage keeps only the projects and films whose ids are in the shared Favorites set
 * and shows them in a grid. RecentPage builds rows from recentWorks using the projects, the films
 * and the remembered docs. It shows them in a scrolling white card, or an empty state when there
 * are none.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dorviren.jointo.icons.outlined.Folder

/**
 * Zero on every side, so the padding step in RecentPage adds no inset.
 */
private val PagePad = PaddingValues(0.dp)

// Favourite projects (newest first) followed by favourite films.
@Composable
fun FavoritesPage(projects: List<Project>, films: List<Film>, acts: HomeActions) {
    val favs = Favorites.ids
    // For example, projects with updatedAt 5 and 9 come out as 9, then 5.
    val fp = projects.filter { it.id in favs }.sortedByDescending { it.updatedAt }
    // Films keep their input order; only projects are sorted.
    val ff = films.filter { it.id in favs }
    // The tree's favourites grid: project and film tiles, the empty state when both are empty.
    GridPage(210.dp) { favoritesGridContent(fp, ff, acts, projects) }
}

@Composable
fun RecentPage(projects: List<Project>, films: List<Film>, acts: HomeActions) {
    val docs = rememberDocs()
    // Not wrapped in remember, so the rows are rebuilt on each recomposition.
    val rows = recentWorks(projects, films, docs, 30, false)
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(PagePad),
    ) {
        PageHead(tr("Son dosyalar"), tr("Son açtığın projeler, filmler, sunumlar ve belgeler"))
        Spacer(Modifier.height(16.dp))
        if (rows.isEmpty()) {
            EmptyState(
                tr("Henüz bir şey açmadın"),
                tr("Açtığın projeler ve filmler zamanıyla birlikte burada listelenir."),
                icon = Icons.Outlined.Folder,
            )
        } else {
            // Width is capped at 860dp: in a 1200dp area the card is 860dp, and in a 600dp area it
            // is 600dp. Clipping comes before background so the white fill follows the rounded
            // corners.
            Column(
                Modifier
                    .widthIn(max = 860.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp)).background(Color.White)
                    .border(1.dp, HomeColors.cardLine, RoundedCornerShape(14.dp))
                    .padding(6.dp),
            ) {
                rows.forEach { WorkRow(it, acts) }
            }
        }
    }
}
