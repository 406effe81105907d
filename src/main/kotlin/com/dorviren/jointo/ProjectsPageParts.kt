package com.dorviren.jointo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.dorviren.jointo.icons.filled.CloudUpload
import com.dorviren.jointo.icons.filled.FiberManualRecord
import com.dorviren.jointo.icons.filled.FileOpen
import com.dorviren.jointo.icons.filled.Movie
import com.dorviren.jointo.icons.filled.Upload
import com.dorviren.jointo.icons.filled.ViewInAr

// Page head actions of the projects page: sort menu on the projects tab,
// area-specific tonal buttons, then the tab's main create button.
@Composable
internal fun RowScope.ProjectsPageHeadActions(
    tab: Int,
    sort: SortBy,
    onSort: (SortBy) -> Unit,
    area: HomeNav,
    acts: HomeActions,
) {
    if (tab == 0) {
        // Offers every SortBy value, each shown by its label.
        SortMenu(sort, SortBy.entries, { it.label }, onSort)
    }
    // Any area other than ANIMATION or VIDEO gets import and backup, so a new HomeNav value lands
    // here without a compile error.
    when (area) {
        HomeNav.ANIMATION -> {
            TonalButton(tr("3B sahne"), icon = Icons.Default.ViewInAr) { acts.new3D() }
        }
        HomeNav.VIDEO -> {
            TonalButton(tr("Ekran kaydı"), icon = Icons.Default.FiberManualRecord) { acts.record() }
            TonalButton(tr("YouTube'a yükle"), icon = Icons.Default.Upload) { acts.youtube() }
        }
        else -> {
            TonalButton(tr("İçe aktar"), icon = Icons.Default.FileOpen) { acts.import() }
            TonalButton(tr("Tümünü yedekle"), icon = Icons.Default.CloudUpload) { acts.backup() }
        }
    }
    // The create button depends only on the tab, not the area: 0 makes a blank project, 1 a film,
    // and every other index, out-of-range ones included, creates a character.
    when (tab) {
        0 -> GradientButton(
            tr("Yeni proje"), icon = Icons.Default.Add, height = 46.dp, compact = true,
            onClick = acts.newBlank,
        )
        1 -> GradientButton(
            tr("Yeni film"), icon = Icons.Default.Movie, height = 46.dp, compact = true,
            onClick = acts.newFilm,
        )
        else -> GradientButton(
            tr("Karakter yarat"), icon = Icons.Default.Person, height = 46.dp, compact = true,
            onClick = acts.createCharacter,
        )
    }
}

// Shown on the projects tab when there are no projects yet.
@Composable
internal fun NoProjectsState(acts: HomeActions) {
    // The secondary action only opens TEMPLATES; it creates nothing itself.
    EmptyState(
        tr("Henüz projen yok"),
        tr("Boş bir tuvalle başla ya da hazır bir şablon seç; ilk animasyonun birkaç dakikada hazır."),
        primary = tr("Boş tuval") to acts.newBlank,
        secondary = tr("Şablon seç") to { acts.go(HomeNav.TEMPLATES) },
    )
}

// List key of a project row.
internal fun projectKey(project: Project): Any = project.id

// Shown on the films tab when there are no films yet.
@Composable
internal fun NoFilmsState(acts: HomeActions) {
    EmptyState(
        tr("Henüz filmin yok"),
        tr("Sahnelerini birleştir, geçiş ekle, tek bir çizgi film olarak dışa aktar."),
        icon = Icons.Default.Movie,
        primary = tr("Yeni film") to acts.newFilm,
    )
}

// List key of a film row; prefixed so it never collides with a project id.
internal fun filmKey(film: Film): Any = "film-${film.id}"

// Characters tab content.
@Composable
internal fun CharacterSection(acts: HomeActions) {
    // Only the placeCharacter action is passed on.
    CharacterHomeSection(acts.placeCharacter)
}
