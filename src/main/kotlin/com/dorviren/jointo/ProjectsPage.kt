/*
 * Renders the home page's grid of projects, films or ready-made characters, picking which tabs the
 * current nav area allows and sorting projects before they are shown. The caller owns the tab and
 * sort state and learns of changes through onTab and onSort. A requested tab that the area does
 * not allow falls back to the area's first allowed tab. The file also maps each text font choice
 * to a Compose font family.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Deferred so CaveatFamily is only read when a HAND font is first drawn.
 */
private val caveatFamily: FontFamily by lazy { CaveatFamily }

@Composable
fun ProjectsPage(
    tab: Int,
    onTab: (Int) -> Unit,
    projects: List<Project>,
    films: List<Film>,
    sort: SortBy,
    onSort: (SortBy) -> Unit,
    failedCount: Int,
    store: ProjectStore,
    acts: HomeActions,
    area: HomeNav? = HomeNav.PROJECTS,
    onDismissFailed: () -> Unit,
) {
    // Tabs: 0 = projects, 1 = videos, 2 = animation
    val availableTabs = when (area) {
        HomeNav.ANIMATION -> listOf(0, 2)
        HomeNav.VIDEO -> listOf(1)
        else -> listOf(0, 1, 2)
    }
    // Each availableTabs list is non-empty, so first() cannot throw; e.g. area ANIMATION with tab
    // 1 gives [0, 2], and currentTab becomes 0.
    val currentTab = if (tab in availableTabs) tab else availableTabs.first()
    // These sorts return new lists, leaving the caller's projects in their order; films get no
    // sorting.
    val visibleProjects = when (sort) {
        SortBy.DATE -> projects.sortedByDescending { it.updatedAt }
        // Lowercasing with the app locale keeps "apple" before "Banana" instead of splitting by
        // case.
        SortBy.NAME -> projects.sortedBy { it.name.lowercase(I18n.locale) }
        SortBy.LENGTH -> projects.sortedByDescending { it.timelineSeconds }
    }
    // The tree's pieces: the head (title, tab chips, sort and create buttons), then the tab's
    // tiles or its empty state; the characters tab lists the ready-made characters.
    GridPage(if (currentTab == 1) 230.dp else 210.dp) {
        full {
            // A null area is treated as PROJECTS here, matching the else branch that already
            // offered all three tabs.
            ProjectsPageBody(area ?: HomeNav.PROJECTS, availableTabs, currentTab, onTab, sort, onSort, acts, store,
                projects, films, failedCount, onDismissFailed)
        }
        when (currentTab) {
            // Stable keys let the grid keep each tile's state when a new sort reorders them.
            0 -> if (visibleProjects.isEmpty()) full { NoProjectsState(acts) }
                 else items(visibleProjects, key = ::projectKey) { p -> Tile(p, acts) }
            1 -> if (films.isEmpty()) full { NoFilmsState(acts) }
                 else items(films, key = ::filmKey) { f -> FilmTile(f, projects, acts) }
            else -> full { CharacterSection(acts) }
        }
    }
}

/** The font family a [TextFont] draws with. */
@JvmName("familyOf") internal fun TextFont.family(): FontFamily = family(this)

/**
 * The when has no else, so a new TextFont constant will not compile until it gets a branch here.
 */
private fun family(textFont: TextFont): FontFamily =
    when (textFont) {
        TextFont.ROUND -> Jakarta
        TextFont.HAND -> caveatFamily
        TextFont.SERIF -> FontFamily.Serif
        TextFont.MONO -> FontFamily.Monospace
    }
