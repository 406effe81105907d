/*
 * Builds the library panel from the shared screen state. A header row holds the track count, the
 * search field, the scan or analysis status and two buttons that run scans through the toast's
 * work helper. Below it a row of column heads sets the sort field and direction. The panel ends
 * with an empty-state message or a lazy list of rows. The filtered, sorted list is recomputed only
 * when its remember keys change, and each row receives the leading deck's track as its reference.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * The DJ library: search, rescan or pick the music folder, the analysis progress, the sortable
 * column heads and one row per track ([DjScreenLibraryItem]) with a load button per visible deck.
 * Rows whose key and tempo fit the leading deck's track are marked.
 */
@Composable
internal fun DjLibraryPanel(st: DjScreenState, scope: CoroutineScope, modifier: Modifier = Modifier) {
    st.frame // redraw with the screen's frame clock
    val lib = st.library
    // Both revision counters feed one remember key, so bumping either one reruns the search.
    val rev = lib.rev + st.libRev
    // Per-frame recompositions reuse the cached result. Only a change in revision, entries, query,
    // sort field or direction calls search again.
    val items = remember(rev, lib.entries, st.query, st.sort, st.desc) { lib.search(st.query, st.sort, st.desc) }
    val e = st.engine
    // Null when the leading deck has nothing loaded. It is handed to every row.
    val ref = e.decks[e.leader].track
    Column(
        modifier.clip(RoundedCornerShape(10.dp)).background(DjUi.panel).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(dj("Kütüphane"), color = DjUi.ink, fontWeight = FontWeight.Bold, fontSize = 13.sp)
            Text(djf("%d parça", lib.entries.size), color = DjUi.muted, fontSize = 11.sp)
            Box(
                Modifier.weight(1f).height(26.dp).clip(RoundedCornerShape(6.dp)).background(DjUi.bg)
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                if (st.query.isEmpty()) Text(dj("Ad, sanatçı, BPM ya da ton ara"), color = DjUi.muted, fontSize = 12.sp)
                BasicTextField(
                    st.query, { st.query = it }, Modifier.fillMaxWidth(), singleLine = true,
                    textStyle = TextStyle(color = DjUi.ink, fontSize = 12.sp), cursorBrush = SolidColor(DjUi.accent),
                )
            }
            // The scan message takes priority. Analysis progress shows only while at least one
            // track is queued and not all are done, so toAnalyze 0 hides it.
            if (lib.scanning) Text(dj("Kütüphane taranıyor…"), color = DjUi.muted, fontSize = 11.sp)
            else if (lib.toAnalyze > 0 && lib.analyzed < lib.toAnalyze)
                Text(djf("Çözümleniyor %d / %d", lib.analyzed, lib.toAnalyze), color = DjUi.muted, fontSize = 11.sp)
            DjButton(dj("Yeniden tara")) {
                // The done text reports the entry count read after the scan. A failed scan gets
                // null instead.
                st.toast.work(dj("Kütüphane taranıyor…"), scope, doneText = { ok -> if (ok) djf("%d parça bulundu", lib.entries.size) else null }) {
                    DjLibraryScanAction(lib, scope).invoke()
                }
            }
            DjButton(dj("Klasör seç")) {
                // A cancelled dialog returns null and leaves both the folder and the library
                // untouched.
                val dir = FileDialogs.pickFolder(dj("Müzik klasörü"), lib.folder) ?: return@DjButton
                // The new folder is stored before the scan of that folder is queued.
                lib.folder = dir
                st.toast.work(dj("Kütüphane taranıyor…"), scope, doneText = { ok -> if (ok) djf("%d parça bulundu", lib.entries.size) else null }) {
                    DjLibraryScanDirAction(lib, dir, scope).invoke()
                }
            }
        }
        // Column heads: a click sorts by that column, a second click reverses.
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
            val heads = listOf(DjLibrary.Sort.TITLE to 3f, DjLibrary.Sort.ARTIST to 2f, DjLibrary.Sort.BPM to 0.8f,
                DjLibrary.Sort.KEY to 0.9f, DjLibrary.Sort.TIME to 0.7f, DjLibrary.Sort.FORMAT to 0.9f)
            for ((s, w) in heads) {
                Text(
                    dj(s.label) + if (st.sort == s) (if (st.desc) " ▼" else " ▲") else "",
                    Modifier.weight(w).clickable { if (st.sort == s) st.desc = !st.desc else { st.sort = s; st.desc = false } },
                    color = if (st.sort == s) DjUi.ink else DjUi.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                )
            }
            // Reserves 30 dp per visible deck at the row end, e.g. two decks reserve 60 dp.
            Box(Modifier.width((30 * st.visible).dp))
        }
        if (items.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // An empty library and a search with no match get different messages.
                Text(
                    if (lib.entries.isEmpty()) dj("Klasörde parça yok: WAV, MP3 ya da M4A dosyası olan bir klasör seç")
                    else dj("Aramaya uyan parça yok"),
                    color = DjUi.muted, fontSize = 12.sp,
                )
            }
        } else {
            // One row renderer is built per composition and called for each index.
            val row = DjScreenLibraryItem(items, ref, st, scope)
            val list: List<Any?> = items
            // Rows are keyed by file path, so their state follows a track when the list is
            // re-sorted or filtered.
            val keyOf = DjLibraryPanelKeyItems({ (it as DjLibrary.Entry).path }, list)
            LazyColumn(Modifier.fillMaxSize()) {
                // A null key from the helper falls back to the row index.
                items(
                    items.size,
                    key = { i -> keyOf(i) ?: i },
                    contentType = DjLibraryPanelContentTypeItems(DjLibraryPanelNullContentType, list),
                ) { i -> with(row) { invoke(i) } }
            }
        }
    }
}
