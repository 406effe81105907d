package com.dorviren.jointo

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/** Drives the version sheets off state: opening the list, naming a new
 *  version, saving a brand template. Also applies the CanvaB demo when the
 *  demo project is open. */
@Composable
fun CanvaBHost(state: EditorState) {
    // Keyed on state, so the demo is applied once per EditorState instance and again only if a
    // different state is passed in.
    LaunchedEffect(state) { if (state.project.id == "canvab-demo") CanvaBDemo.apply(state) }
    when (CanvaBUi.sheet) {
        CanvaBUi.Sheet.VERSIONS -> VersionsSheet(state) { CanvaBUi.sheet = null }
        CanvaBUi.Sheet.NAME_VERSION -> NameSheet(tr("Sürüm olarak adlandır"),
            tr("Bu hâli adıyla sakla; adlandırılmış sürümler hiç silinmez."), tr("Örn. Müşteriye giden"), tr("Kaydet")) { n ->
            finishVersionNaming(state, n)
        }
        CanvaBUi.Sheet.BRAND_TEMPLATE -> SaveBrandTemplateSheet(state) { CanvaBUi.sheet = null }
        null -> {}
    }
}

fun History.Entry.label(): String = name ?: (homeDate(ts) + " · " + History.timeOf(ts))

// ══════════════════════════════════════════════════════════════════════
// VERSION HOSTS — one sheet for every project. These two adapters drive
// the same VersionsSheet; naming a film version opens the shared name field.
// ══════════════════════════════════════════════════════════════════════

fun EditorState.versionHost() = VersionHost(
    "p", project.id,
    { restoreVersion(it) },
    { CanvaBUi.sheet = CanvaBUi.Sheet.NAME_VERSION },
    { openVersionCopy(it) },
    { e, side -> projectVersionThumb(e, side) },
)

fun FilmEditor.versionHost() = VersionHost(
    "f", film.id,
    { restoreHostVersion(it) },
    { FilmUi.versions = "name" },
    null, // films offer no open-as-copy
    { e, side -> hostVersionThumb(e, side) },
)

/** Hosts the film's version sheets: the version list and naming a new version. */
@Composable
fun FilmVersionsHost(ed: FilmEditor) {
    // remember(ed) keeps one host per editor across recompositions; any value other than "list" or
    // "name", including null, shows no sheet.
    when (FilmUi.versions) {
        "list" -> VersionsSheet(remember(ed) { ed.versionHost() }) { FilmUi.versions = null }
        "name" -> NameSheet(
            tr("Sürüm olarak adlandır"),
            tr("Bu hâli adıyla sakla; adlandırılmış sürümler hiç silinmez."),
            tr("Örn. Müşteriye giden"), tr("Kaydet"),
        ) { n -> finishVersionNaming(ed, n) }
        else -> {}
    }
}
