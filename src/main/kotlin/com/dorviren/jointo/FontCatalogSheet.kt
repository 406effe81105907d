/*
 * Shows a searchable font-family picker whose search text and filters are local remembered state,
 * so each reopening of the sheet starts from empty defaults. The result list is recomputed from
 * FontCatalog.search whenever any filter changes, and the favourites filter is applied on top of
 * that search. Recent chips and list rows both report the chosen family name through onPick.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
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

/**
 * Google Fonts kataloğundan yazı tipi seçme sayfası: arama kutusu,
 * kategori ve filtre şeritleri, son kullanılanlar ve sonuç listesi.
 * Seçilen ailenin adı [onPick] ile döner.
 */
@Composable
internal fun GoogleFontsSheet(
    current: String,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    var q by remember { mutableStateOf("") }
    var cat by remember { mutableStateOf<GCat?>(null) }
    var turkish by remember { mutableStateOf(false) }
    var allScripts by remember { mutableStateOf(false) }
    var sort by remember { mutableStateOf(GSort.POPULAR) }
    var favOnly by remember { mutableStateOf(false) }
    // The block reruns only when one of these six keys changes. Favourites are checked against the
    // catalog's search result, so they still obey the category, script and sort settings.
    val list = remember(q, cat, turkish, allScripts, favOnly, sort) {
        FontCatalog.search(q, cat, turkish, allScripts, sort).let { l -> if (favOnly) l.filter { FontCatalog.isFavourite(it.name) } else l }
    }

    JSheet(onDismiss = onDismiss) {
        MiniField(q, { q = it }, Modifier.fillMaxWidth(), td("Yazı tipi ara…"))

        // Kategori zincirleri
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Tapping the selected category again sets cat back to null, which passes no category
            // to the search.
            for (c in GCat.values()) MiniChip(text = c.label, selected = cat == c) { cat = if (cat == c) null else c }
        }

        // Kapsam, favori ve sıralama anahtarları
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            MiniChip(text = td("Türkçe karakter"), selected = turkish) { turkish = !turkish }
            MiniChip(text = td("Tüm yazı takımları"), selected = allScripts) { allScripts = !allScripts }
            MiniChip(text = td("★ Favoriler"), selected = favOnly) { favOnly = !favOnly }
            MiniChip(text = tdf("⇅ %s", td(sort.label)), selected = false) {
                val order = GSort.values()
                // Each tap advances the sort to the next GSort value and wraps around at the end.
                // With three values, ordinal 2 gives (2 + 1).mod(3) = 0, so the sort returns to
                // the first value.
                sort = order[(sort.ordinal + 1).mod(order.size)]
            }
        }

        // Katalogda bulunmayan son kullanılan adlar atlanır.
        val recent = FontCatalog.recent().mapNotNull { FontCatalog.byName(it) }
        // Recents appear only when the query is blank and the favourites filter is off, so they
        // never compete with filtered results.
        if (q.isBlank() && recent.isNotEmpty() && !favOnly) {
            Text(
                td("Son kullanılanlar"),
                color = DocUi.ink,
                fontSize = 12.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A recent chip is highlighted when its name equals current, the same check the
                // list rows use.
                for (f in recent) MiniChip(text = f.name, selected = current == f.name) { onPick(f.name) }
            }
        }

        // The count is taken after the favourites filter, so it matches the rows shown below.
        Text(tdf("%d sonuç", list.size), color = DocUi.muted, fontSize = 11.sp)

        val state = rememberLazyListState()
        // The key is the remembered list state, so this runs once, when the sheet first appears,
        // and not after each filter change.
        LaunchedEffect(state) {
            state.scrollToItem(0)
        }
        LazyColumn(
            Modifier.fillMaxWidth().height(430.dp),
            state = state,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Rows are keyed by family name, so catalog names must be unique in the list for
            // LazyColumn to accept these keys.
            items(list, key = { it.name }) { f ->
                FontRowItem(f, f.name == current) { onPick(f.name) }
            }
        }

        Text(
            td("Google Fonts aileleri SIL Open Font License, Apache 2.0 ya da Ubuntu Font Licence ile dağıtılır; inen her ailenin lisans metni yanında saklanır (Hakkında › Yazı tipi lisansları)."),
            color = DocUi.muted,
            fontSize = 11.sp,
        )
    }
}
