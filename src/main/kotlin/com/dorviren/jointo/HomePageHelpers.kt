/*
 * Builds parts of the home screen in Compose: a guide button, the starred-content grid, and
 * confirmation sheets for permanent deletion and for emptying the trash. The confirmation flows
 * share MutableState holders owned by the caller. A button or request function writes a pending
 * value, the sheet reads it, and the confirm functions clear it before calling the matching
 * HomeActions method. The native title bar flag lives in a MutableState and is also written to the
 * jointo preferences when changed.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.automirrored.filled.MenuBook
import com.dorviren.jointo.icons.filled.DeleteForever

@Composable
internal fun RowScope.pageHeadGuideButton(
    acts: HomeActions
) {
    TonalButton(tr("Rehber"), icon = Icons.AutoMirrored.Filled.MenuBook, onClick = {
        acts.guide()
    })
}

/** Yıldızlı projeler ve filmler grid'i; ikisi de boşsa boş durum gösterilir. */
internal fun LazyGridScope.favoritesGridContent(
    fp: List<Project>,
    ff: List<Film>,
    acts: HomeActions,
    projects: List<Project>
) {
    // The section header is added every time, so it shows even when the grid has no tiles.
    full { CompactSectionHeader(tr("Projeler"), showDivider = false) }
    // The empty state shows only when both starred lists are empty, so a single starred film is
    // enough to hide it.
    if (fp.isEmpty() && ff.isEmpty()) {
        full {
            EmptyState(
                icon = Icons.Filled.Star,
                title = tr("Henüz yıldızlı içerik yok"),
                body = tr("Sık kullandığın projelere yıldız ekle; burada ve hızlı erişimde öne çıksınlar.")
            )
        }
    }
    items(fp, key = { it.id }) { p -> Tile(p, acts) }

    // Grid keys must be unique across the whole grid, so film keys get a "film-" prefix: a project
    // and a film that both have id "7" get the keys "7" and "film-7".
    items(ff, key = { "film-${it.id}" }) { f -> FilmTile(f, projects, acts) }
}

private fun readNativeTitleBar(nativeState: MutableState<Boolean>): Boolean {
    return nativeState.value
}

private fun writeNativeTitleBar(nativeState: MutableState<Boolean>, v: Boolean) {
    nativeState.value = v
}

private fun onNativeTitleBarChanged(nativeState: MutableState<Boolean>, v: Boolean) {
    writeNativeTitleBar(nativeState, v)
    // Stores "1" when enabled and passes null when disabled, after the in-memory state has already
    // been updated.
    Prefs.of("jointo").put("ui.nativeTitleBar", if (v) "1" else null)
}

private fun readPurgeRequest(purgeState: MutableState<Triple<String, String, Boolean>?>): Triple<String, String, Boolean>? {
    return purgeState.value
}

private fun writePurgeRequest(purgeState: MutableState<Triple<String, String, Boolean>?>, request: Triple<String, String, Boolean>?) {
    purgeState.value = request
}

private fun readEmptyTrashAsk(askState: MutableState<Boolean>): Boolean {
    return askState.value
}

private fun writeEmptyTrashAsk(askState: MutableState<Boolean>, v: Boolean) {
    askState.value = v
}

@Composable
private fun RowScope.emptyTrashButton(rows: List<Any>, askEmpty: MutableState<Boolean>) {
    // With an empty trash list the button is left out completely.
    if (rows.isNotEmpty()) {
        // This only raises the ask flag; the trash is emptied later by confirmEmptyTrash.
        TonalButton(tr("Çöp kutusunu boşalt"), icon = Icons.Default.DeleteForever, onClick = {
            writeEmptyTrashAsk(askEmpty, true)
        })
    }
}

/** Kalıcı silme onayını bu öğe için açar. */
private fun requestPurge(key: Triple<String, String, Boolean>, purgeState: MutableState<Triple<String, String, Boolean>?>) {
    writePurgeRequest(purgeState, key)
}

/** Onay sayfasını kapatıp öğeyi kalıcı olarak siler. */
private fun confirmPurge(acts: HomeActions, id: String, film: Boolean, purgeState: MutableState<Triple<String, String, Boolean>?>) {
    // The request is cleared before purging, so the sheet closes even if acts.purge throws.
    writePurgeRequest(purgeState, null)
    acts.purge(id, film)
}

/** Onay sayfasını kapatıp çöp kutusunu boşaltır. */
private fun confirmEmptyTrash(acts: HomeActions, askState: MutableState<Boolean>) {
    // This follows the same order as confirmPurge: the ask flag is lowered before emptyTrash runs.
    writeEmptyTrashAsk(askState, false)
    acts.emptyTrash()
}

@Composable
internal fun ColumnScope.confirmSheetContent(
    body: String,
    onDismiss: () -> Unit,
    action: String,
    onConfirm: () -> Unit
) {
    Text(body, fontSize = 14.sp, lineHeight = 19.sp)
    // Both buttons get weight 1f, so they share the row width equally.
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        TonalButton(tr("Vazgeç"), onClick = onDismiss, modifier = Modifier.weight(1f))
        DangerButton(action, modifier = Modifier.weight(1f), onClick = onConfirm)
    }
}
