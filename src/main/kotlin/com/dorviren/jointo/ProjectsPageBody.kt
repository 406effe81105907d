/*
 * Builds the projects page body, choosing heading text from the home area and passing the caller's
 * tab, sort and action callbacks to the header actions and the tab chips.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Body of the projects page: a failed-count banner, the page heading and the row of tab chips.
@Composable
internal fun ProjectsPageBody(
    area: HomeNav,
    tabs: List<Int>, tab: Int, onTab: (Int) -> Unit,
    sort: SortBy, onSort: (SortBy) -> Unit,
    acts: HomeActions, store: ProjectStore,
    projects: List<Project>, films: List<Film>,
    failedCount: Int, onDismissFailed: () -> Unit,
) {
    Column {
        // The banner shows only when the count is positive, so zero or a negative count hides it;
        // dismissing it is left to the caller.
        if (failedCount > 0) FailedBanner(failedCount, store, onDismissFailed)
        // Only ANIMATION and VIDEO get their own heading pair; any other area uses the general
        // heading.
        val (title, sub) = when (area) {
            HomeNav.ANIMATION -> tr("Animasyon") to tr("Animasyon projelerin, 3B sahnelerin ve keçe karakterlerin.")
            HomeNav.VIDEO -> tr("Video") to tr("Filmlerin, ekran kayıtların ve videoların.")
            else -> tr("Projelerim") to tr("Projelerin, filmlerin ve keçe karakterlerin bir arada.")
        }
        PageHead(title, sub, actions = {
            ProjectsPageHeadActions(tab, sort, onSort, area, acts)
        })
        // Tab chips are shown only when more than one tab is available.
        if (tabs.size > 1) Row(
            Modifier.padding(top = 16.dp, bottom = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A chip is drawn only if its index is in tabs, and it is selected when that index
            // equals tab, so tabs [0, 2] gives two chips. The first two chips append their list's
            // size, e.g. three projects ends the label with " · 3".
            if (0 in tabs) TabChip(tr("Projeler") + " · " + projects.size, tab == 0) { onTab(0) }
            if (1 in tabs) TabChip(tr("Filmlerim") + " · " + films.size, tab == 1) { onTab(1) }
            // This chip carries no count.
            if (2 in tabs) TabChip(tr("Karakterlerim"), tab == 2) { onTab(2) }
        }
    }
}
