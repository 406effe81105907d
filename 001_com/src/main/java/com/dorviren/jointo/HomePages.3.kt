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
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lazy, so the font family is built once, on first use.
 */
private val caveatFamily: FontFamily by lazy {
    FontFamily(
        Font(R.font.caveat_regular, FontWeight.Normal),
        Font(R.font.caveat_bold, FontWeight.Bold)
    )
}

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
        // The animation area drops the videos-only tab but keeps projects.
        HomeNav.ANIMATION -> listOf(0, 2)
        HomeNav.VIDEO -> listOf(1)
        else -> listOf(0, 1, 2)
    }
    // A stored tab the area does not offer falls back to the area's first tab without calling
    // onTab, so the caller's tab value is left unchanged. For example, tab 0 in the VIDEO area
    // shows tab 1.
    val currentTab = if (tab in availableTabs) tab else availableTabs.first()
    val visibleProjects = when (sort) {
        SortBy.DATE -> projects.sortedByDescending { it.updatedAt }
        // Names are lowercased with the app locale, so sorting by name ignores case.
        SortBy.NAME -> projects.sortedBy { it.name.lowercase(I18n.locale) }
        SortBy.LENGTH -> projects.sortedByDescending { it.timelineSeconds }
    }
        // Video cards get a wider minimum width, 230dp against 210dp.
        GridPage(minCard = if (currentTab == 1) 230.dp else 210.dp) {
            // The ProjectAreas header appears only on the videos and animation tabs, and only when
            // at least one project exists.
            if (projects.isNotEmpty() && currentTab != 0) item(span = { GridItemSpan(maxLineSpan) }) {
                ProjectAreas(projects, store, acts)
            }
            item(span = { GridItemSpan(maxLineSpan) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (availableTabs.size > 1) {
                        PillTabs(
                            tab = currentTab,
                            tabs = availableTabs,
                            labels = listOf(text("tab_projects"), text("tab_videos"), text("tab_animation"))
                        ) {
                            onTab(it)
                        }
                        Spacer(Modifier.width(10.dp))
                    } else {
                        Text(text("tab_projects"), color = T.ink, fontSize = 18.sp, fontWeight = FontWeight.Black)
                    }
                    Spacer(Modifier.weight(1f))
                    // The chip shows the active sort, and each tap advances to sort.next().
                    Text(
                        if (sort == SortBy.NAME) text("sort_name") else if (sort == SortBy.LENGTH) text("sort_length") else text("sort_updated"),
                        color = T.chipTxt, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier
                            .clip(RoundedCornerShape(14.dp)).background(T.mocha)
                            .clickWith { onSort(sort.next()) }.padding(horizontal = 10.dp, vertical = 5.dp)
                    )
                }
            }
            if (projects.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    if (currentTab == 2) text("animation_empty") else text("empty_body"),
                    color = T.soft, fontSize = 12.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 30.dp)
                )
            }
            if (failedCount > 0) item(span = { GridItemSpan(maxLineSpan) }) {
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(T.orgSoft).padding(12.dp)) {
                    // Formatting with the app locale keeps the count's digits consistent with the
                    // translated text.
                    Text(
                        String.format(I18n.locale, text("saving_failed_notice"), failedCount),
                        color = T.danger, fontSize = 12.sp, modifier = Modifier.clickWith(onDismissFailed)
                    )
                }
            }
            // Tab 2 lists both projects and films, tab 0 only projects, tab 1 only films. Both
            // item lists share one grid, so their keys must stay distinct.
            if (currentTab != 1) items(visibleProjects, key = { it.id }) { p ->
                RecentProjectCard(p, store, Modifier, { acts.onOpenProject(p) }, { acts.onDeleteProject(p) })
            }
            if (currentTab != 0) items(films, key = { it.uri.toString() }) { f ->
                RecentFilmCard(f, Modifier, { acts.onOpenFilm(f) })
            }
        }
    }

private fun family(textFont: TextFont): FontFamily =
    when (textFont) {
        TextFont.ROUND -> jakarta
        TextFont.HAND -> caveatFamily
        TextFont.SERIF -> FontFamily.Serif
        TextFont.MONO -> FontFamily.Monospace
    }
