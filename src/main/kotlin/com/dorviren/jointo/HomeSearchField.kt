package com.dorviren.jointo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The home header's search field: [HomeSearch.search] over the projects, films, templates, lessons
 * and documents, its hits in a menu under the field. A hit (or Enter, for the first) opens what it
 * names through the home actions.
 */
@Composable
fun HomeSearchField(projects: List<Project>, films: List<Film>, acts: HomeActions) {
    var query by remember { mutableStateOf("") }
    var hits by remember { mutableStateOf(listOf<HomeSearch.Hit>()) }
    // The document index may read the disk the first time, so the search runs off the UI thread.
    LaunchedEffect(query, projects, films) {
        hits = if (query.isBlank()) emptyList() else withContext(Dispatchers.IO) { HomeSearch.search(query, projects, films) }
    }
    val pick = { h: HomeSearch.Hit -> query = ""; hits = emptyList(); openHomeHit(h, projects, films, acts) }
    Box {
        MiniField(query, { query = it }, Modifier.width(240.dp), label = tr("Ara…"),
            onDone = { hits.firstOrNull()?.let(pick) })
        // Not focusable, so typing goes on in the field while the hits show.
        DropdownMenu(hits.isNotEmpty(), onDismissRequest = { query = "" }, properties = PopupProperties(focusable = false)) {
            hits.forEach { h ->
                DropdownMenuItem(text = {
                    Column {
                        Text(h.title, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                        Text(h.sub, fontSize = 11.sp, color = HomeColors.muted, maxLines = 1)
                    }
                }, onClick = { pick(h) })
            }
        }
    }
}

/** Opens what [h] names: the project or film, a new item from the template, the lesson, the document. */
private fun openHomeHit(h: HomeSearch.Hit, projects: List<Project>, films: List<Film>, acts: HomeActions) {
    when (h.kind) {
        HomeSearch.Kind.PROJECT -> projects.firstOrNull { it.id == h.id }?.let(acts.open)
        HomeSearch.Kind.FILM -> films.firstOrNull { it.id == h.id }?.let(acts.openFilm)
        HomeSearch.Kind.LESSON -> Lessons.all.getOrNull(h.id.toInt())?.let(acts.lesson)
        HomeSearch.Kind.DOCUMENT -> DocStore.load(h.id)?.let { DocNav.open(it) }
        // Template ids carry the catalogue they come from as a prefix (see HomeSearch.search).
        HomeSearch.Kind.TEMPLATE -> when {
            h.id.startsWith("cat:") -> TemplateCatalog.byId(h.id.removePrefix("cat:"))?.let(acts.openCatalog)
            h.id.startsWith("doc:") -> DocQuick.newFromTemplate(h.id.removePrefix("doc:"), I18n.lang.code)
            h.id.startsWith("slides:") -> SlideQuick.newFromTemplate(h.id.removePrefix("slides:"))
            else -> TemplateKind.entries.firstOrNull { it.name == h.id }?.let(acts.openTemplate)
        }
    }
}
